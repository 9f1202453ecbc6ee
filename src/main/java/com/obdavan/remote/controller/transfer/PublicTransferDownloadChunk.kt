/*
 * One download piece: Base64 bytes at a file offset, total size, and end-of-file flag.
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

@Serializable
data class PublicTransferDownloadChunk(
    val fileId: String,
    val offset: Long,
    val totalBytes: Long,
    val dataBase64: String,
    val eof: Boolean
)
