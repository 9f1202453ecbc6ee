/*
 * Serializable envelope pairing a session request payload with a signature and its algorithm name,
 * both as text.
 */
package com.obdavan.remote.controller.session

import kotlinx.serialization.Serializable

@Serializable
data class LanSessionRequest(
    val payload: LanSessionRequestPayload,
    val signatureAlgorithm: String,
    val signatureBase64: String,
)
