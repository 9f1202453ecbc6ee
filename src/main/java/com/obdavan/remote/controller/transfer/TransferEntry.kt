/*
 * Serializable listing entry; size and sha256 default to null, so decoding accepts payloads that
 * omit them
 */
package com.obdavan.remote.controller.transfer

import kotlinx.serialization.Serializable

@Serializable
data class TransferEntry(
    val id: String,
    val kind: String,
    val name: String,
    val relativePath: String,
    val size: Long? = null,
    val modifiedAt: String,
    val sha256: String? = null,
)
