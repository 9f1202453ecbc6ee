/*
 * Serializable request body naming the session whose media should disconnect.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMediaDisconnectRequest(
    val sessionId: String,
)
