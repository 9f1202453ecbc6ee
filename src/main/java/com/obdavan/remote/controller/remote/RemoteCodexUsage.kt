package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/** Codex usage snapshot returned by the remote. */
@Serializable
data class RemoteCodexUsage(
    /** 快照状态，the client keeps the raw server value. */
    val status: String,
    /** 快照来源，the client keeps the raw server value. */
    val source: String,
    val planType: String? = null,
    val primary: RemoteCodexUsageWindow? = null,
    val secondary: RemoteCodexUsageWindow? = null,
    val sampledAt: Long,
    val sourceUpdatedAt: Long? = null,
    val diagnostic: String,
)
