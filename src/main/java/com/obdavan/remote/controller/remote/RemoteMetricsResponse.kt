/*
 * Serializable reply pairing a protocol version with host metrics.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/**
 * codexUsage and taskActivity default to null when a reply omits them.
 */
@Serializable
data class RemoteMetricsResponse(
    val protocolVersion: Int,
    val metrics: RemoteHostMetrics,
    val codexUsage: RemoteCodexUsage? = null,
    val taskActivity: RemoteTaskActivity? = null,
)
