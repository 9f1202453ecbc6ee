/*
 * Serializable description of a transfer to create, giving its direction, file name, relative
 * path, byte size and SHA-256 hash
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

@Serializable
data class TransferCreateRequest(
    val direction: String,
    val name: String,
    val relativePath: String,
    val size: Long,
    val sha256: String,
)
