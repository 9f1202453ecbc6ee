/*
 * Serializable answer to an offer, returning the SDP answer, the frame binding, the media mids and
 * which mid is active.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOfferResponse(
    val protocolVersion: Int,
    val sessionId: String,
    val sourceId: String,
    val answer: RemoteSessionDescription,
    val frameBinding: String,
    val mediaMids: List<String>,
    val activeMediaMid: String,
)
