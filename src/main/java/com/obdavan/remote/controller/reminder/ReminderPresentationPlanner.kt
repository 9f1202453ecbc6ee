/*
 * Picks the step for one reminder envelope from the published IDs, the placeholder IDs and whether
 * posting is allowed. Earlier checks take priority.
 */
package com.obdavan.remote.controller.reminder

internal object ReminderPresentationPlanner {
    fun step(
        envelopeId: String,
        published: Set<String>,
        placeholders: Set<String>,
        placeholderActive: (String) -> Boolean,
        allowed: Boolean,
    ): ReminderPresentationStep = when {
        envelopeId in published -> ReminderPresentationStep.ALREADY_DELIVERED
        // A placeholder ID blocks posting only when the callback reports it inactive. An active
        // placeholder falls through to the permission check.
        envelopeId in placeholders && !placeholderActive(envelopeId) ->
            ReminderPresentationStep.PLACEHOLDER_GONE
        !allowed -> ReminderPresentationStep.NOT_ALLOWED
        else -> ReminderPresentationStep.POST
    }
}
