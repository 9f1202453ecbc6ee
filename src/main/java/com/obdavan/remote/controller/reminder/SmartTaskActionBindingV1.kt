/*
 * Holds, as one kotlinx-serializable value, the identifiers that bind a task action to an account,
 * its devices, a session, thread and turn.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/**
 * Only approvalId may be null, expiresAt is kept as a plain string, and data-class equality
 * compares every field.
 */
@Serializable
data class SmartTaskActionBindingV1(
    val schemaVersion: Int,
    val actionKind: String,
    val accountScope: String,
    val accountId: String,
    val hostDeviceId: String,
    val sessionEpoch: String,
    val desktopDeviceId: String,
    val controllerDeviceId: String,
    val channelId: String,
    val sessionId: String,
    val threadId: String,
    val turnId: String,
    val approvalId: String?,
    val nonce: String,
    val expiresAt: String,
    val idempotencyKey: String,
)
