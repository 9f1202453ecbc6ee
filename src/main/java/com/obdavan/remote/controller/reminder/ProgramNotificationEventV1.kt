/*
 * A kotlinx-serializable program notification event record; body may be null and occurredAt stays
 * an unparsed string.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
internal data class ProgramNotificationEventV1(
    val schemaVersion: Int,
    val kind: String,
    val eventId: String,
    val programId: String,
    val policyRevision: String,
    val title: String,
    val body: String?,
    val occurredAt: String,
)
