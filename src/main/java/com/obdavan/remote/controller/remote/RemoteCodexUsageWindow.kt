package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/** One Codex usage window with used and remaining percentages. */
@Serializable
data class RemoteCodexUsageWindow(
    val usedPercent: Double,
    val remainingPercent: Double,
    val windowMinutes: Double,
    val resetsAt: Long,
)
