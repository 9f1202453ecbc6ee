/*
 * Serializable record holding an id, a label and its text.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class QuickReplyPreset(
    val id: String,
    val label: String,
    val text: String,
)
