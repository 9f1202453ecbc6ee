/*
 * Exception whose message is "reminder-registration-" followed by the failing stage's code.
 */
package com.obdavan.remote.controller.reminder

internal class ReminderRegistrationFailure(
    val stage: ReminderRegistrationStage,
) : IllegalStateException("reminder-registration-${stage.code}")
