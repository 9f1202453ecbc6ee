/*
 * Describes one smart-task event as a serializable record holding ids, a kind, display text and a
 * timestamp string.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/**
 * Only actionBinding has a default, so kotlinx.serialization lets decoded input omit it.
 */
@Serializable
data class SmartTaskEventV1(
    val schemaVersion: Int,
    val eventId: String,
    val kind: String,
    val threadId: String?,
    val turnId: String?,
    val itemId: String?,
    val approvalId: String?,
    val actionBinding: SmartTaskActionBindingV1? = null,
    val title: String,
    val body: String?,
    val occurredAt: String,
)
