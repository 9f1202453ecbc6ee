/*
 * One page of entries under a path of a named root, with size and chunk limits and an optional
 * nextCursor.
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

@Serializable
data class PublicTransferListPage(
    val protocolVersion: Int,
    val rootName: String,
    val path: String,
    val maxFileBytes: Long,
    val chunkBytes: Int,
    val entries: List<TransferEntry>,
    val nextCursor: Int? = null
)
