/*
 * Holds a serializable snapshot of remote task activity with its status, source, optional active
 * event, recent events, sampling time and diagnostic text, and its companion derives an
 * unavailable snapshot from an earlier one.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTaskActivity(
    val status: String,
    val source: String,
    val active: RemoteTaskActivityEvent? = null,
    val recent: List<RemoteTaskActivityEvent> = emptyList(),
    val sampledAt: Long,
    val sourceUpdatedAt: Long? = null,
    val diagnostic: String,
) {
    /**
     * Status becomes the literal "unavailable", while sampledAt and diagnostic come from the
     * caller rather than the old snapshot.
     */
    companion object {
        // Keeps source, recent events and source timestamp; the active event is dropped.
        fun copyAsUnavailable(
            activity: RemoteTaskActivity,
            sampledAt: Long,
            diagnostic: String,
        ) = RemoteTaskActivity(
            status = "unavailable",
            source = activity.source,
            recent = activity.recent,
            sampledAt = sampledAt,
            sourceUpdatedAt = activity.sourceUpdatedAt,
            diagnostic = diagnostic,
        )
    }
}
