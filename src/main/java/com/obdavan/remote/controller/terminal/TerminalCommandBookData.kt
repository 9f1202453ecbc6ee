/*
 * Serializable command book: format version, snippets defaulting to the built-in commands, and
 * per-session command history lists.
 */
package com.obdavan.remote.controller.terminal

import kotlinx.serialization.Serializable

@Serializable
data class TerminalCommandBookData(
    val version: Int = 1,
    val snippets: List<String> = TerminalCommandBookStore.defaultCommands,
    val history: Map<String, List<String>> = emptyMap(),
)
