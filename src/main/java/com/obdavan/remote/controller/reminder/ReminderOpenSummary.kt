/*
 * Describes an opened reminder and checks its fields: validated returns this same instance only
 * when both ids match their patterns and the status title suits the program, and status turns the
 * title into a fixed resource, the literal title, or a generic string.
 */
package com.obdavan.remote.controller.reminder

import com.obdavan.remote.controller.R
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString

/** Source device, program and status title of an opened reminder. */
data class ReminderOpenSummary(
    val envelopeId: String,
    val sourceDeviceId: String,
    val programId: String,
    val statusTitle: String?,
) {
    /**
     * Any programId other than "claude-code" is labelled Codex, though validated accepts only
     * "claude-code" and "codex".
     */
    val programLabel: String
        get() = if (programId == "claude-code") "Claude Code" else "Codex"

    fun status(): LabelProvider {
        val resource = ProgramNotificationContract.fixedStatusResource(statusTitle)
        return when {
            resource != null -> ResourceString(resource)
            statusTitle != null -> LiteralText(statusTitle)
            else -> ResourceString(R.string.reminder_open_status_generic)
        }
    }

    fun validated(): ReminderOpenSummary? {
        // A Claude Code title must be one of the known titles, while a Codex title may be null or
        // free text of 1 to 160 characters that is not blank and has no control characters.
        val ok = ENVELOPE_ID matches envelopeId &&
            SOURCE_DEVICE_ID matches sourceDeviceId &&
            when (programId) {
                "claude-code" ->
                    statusTitle in ProgramNotificationContract.CLAUDE_CODE_TITLES
                "codex" -> statusTitle == null ||
                    (statusTitle.length in 1..160 && statusTitle.isNotBlank() && !CONTROL.containsMatchIn(statusTitle))
                else -> false
            }
        return if (ok) this else null
    }

    private companion object {
        /** Control characters that a status title may not contain. */
        val CONTROL = Regex("[\\u0000-\\u001f\\u007f-\\u009f]")
    }
}
