/*
 * Result of the notification policy: title and body texts, an urgency flag and an optional summary
 * to open.
 */
package com.obdavan.remote.controller.reminder

import app.remote.ui.LabelProvider

data class ReminderSystemNotificationDecision(
    val title: LabelProvider,
    val body: LabelProvider,
    val urgent: Boolean = false,
    val open: ReminderOpenSummary? = null,
)
