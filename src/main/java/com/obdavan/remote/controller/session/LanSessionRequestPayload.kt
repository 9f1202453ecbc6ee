/*
 * Serializable session request body naming controller and host devices, requested capabilities, an
 * ephemeral public key, a nonce and validity times.
 */
package com.obdavan.remote.controller.session

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class LanSessionRequestPayload(
    @Required val protocolVersion: Int = 2,
    @Required val service: String = "arc-lan-session-request",
    val controllerDeviceId: String,
    val hostDeviceId: String,
    val requestedCapabilities: List<String>,
    val controllerEphemeralPublicKeySpkiBase64: String,
    val controllerNonce: String,
    val issuedAt: String,
    val expiresAt: String,
)
