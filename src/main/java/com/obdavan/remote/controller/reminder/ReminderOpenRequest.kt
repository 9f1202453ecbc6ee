/*
 * Pairs a reminder envelope id with an optional summary.
 */
package com.obdavan.remote.controller.reminder

internal data class ReminderOpenRequest(
    val envelopeId: String,
    val summary: ReminderOpenSummary? = null,
)
