/*
 * Serializable input-method state; handle, imeOpen and nativeMode default to null, so decoded
 * input may omit them.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteInputMethodStatus(
    val handle: String? = null,
    val available: Boolean,
    val languageId: String,
    val languageTag: String,
    val languageLabel: String,
    val imeOpen: Boolean? = null,
    val nativeMode: Boolean? = null,
)
