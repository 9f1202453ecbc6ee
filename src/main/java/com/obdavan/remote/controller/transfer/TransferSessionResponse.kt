/*
 * Pairs one transfer session with a protocol version number for serialization.
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

@Serializable
data class TransferSessionResponse(
    val protocolVersion: Int,
    val session: TransferSession,
)
