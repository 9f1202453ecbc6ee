/*
 * Describes one serializable task event, used as the active or recent entries of
 * RemoteTaskActivity, with optional timing and evidence, and sensitive defaulting to false.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTaskActivityEvent(
    val id: String,
    val status: String,
    val source: String,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val durationMillis: Long? = null,
    val requiresApproval: Boolean,
    val summary: String,
    val evidence: List<String> = emptyList(),
    val sensitive: Boolean = false,
)
