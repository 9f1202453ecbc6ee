/*
 * Records one file transfer: requested versus stored naming, bytes received out of size, and
 * expected versus actual SHA-256 digests.
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when this is decoded.
 */
@Serializable
data class TransferSession(
    val id: String,
    val direction: String,
    val requestedName: String,
    val requestedRelativePath: String,
    val storedName: String? = null,
    val storedRelativePath: String? = null,
    val size: Long,
    val receivedBytes: Long,
    val expectedSha256: String,
    val actualSha256: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val completedAt: String? = null,
    val error: String? = null,
)
