/*
 * Serializable snapshot of a host's CPU and memory use, helper connection state and sample time.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteHostMetrics(
    val cpuPercent: Double,
    val memoryUsedBytes: Long,
    val memoryAvailableBytes: Long,
    val memoryTotalBytes: Long,
    val memoryPercent: Double,
    val helperConnected: Boolean,
    val sampledAt: Long,
)
