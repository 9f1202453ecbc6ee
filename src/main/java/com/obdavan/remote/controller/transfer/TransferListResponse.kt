/*
 * Serializable listing of one path under a named root, carrying the protocol version, file-size
 * and chunk limits, two TransferEntry lists and any TransferSession items
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires all eight fields, sessions included, since the
 * deserializer uses only the primary constructor
 */
@Serializable
data class TransferListResponse(
    val protocolVersion: Int,
    val rootName: String,
    val path: String,
    val maxFileBytes: Long,
    val chunkBytes: Int,
    val entries: List<TransferEntry>,
    val files: List<TransferEntry>,
    val sessions: List<TransferSession>,
) {
    // Listing without any transfer sessions
    constructor(
        protocolVersion: Int,
        rootName: String,
        path: String,
        maxFileBytes: Long,
        chunkBytes: Int,
        entries: List<TransferEntry>,
        files: List<TransferEntry>,
    ) : this(protocolVersion, rootName, path, maxFileBytes, chunkBytes, entries, files, emptyList())
}
