package com.obdavan.remote.controller.reminder

import app.remote.ui.LabelProvider

/** System-notification descriptor. */
internal data class ProgramSystemNotification(
    val envelopeId: String,
    val title: LabelProvider,
    val body: String?,
    val urgent: Boolean = false,
    val open: ReminderOpenSummary? = null,
)
