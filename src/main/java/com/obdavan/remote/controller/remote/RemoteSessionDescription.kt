/*
 * Serializable SDP text with its type; because of @Required, decoding fails without the type field
 * despite its default.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class RemoteSessionDescription(
    @Required val type: String = "offer",
    val sdp: String,
)
