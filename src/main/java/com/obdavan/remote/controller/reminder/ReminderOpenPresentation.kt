/*
 * Builds the text for an opened reminder: notice finds the account-owned device whose id matches
 * the summary's source device, and line passes that device's name through computerName, then picks
 * the named or generic string resource with the program label and status.
 */
package com.obdavan.remote.controller.reminder

import com.obdavan.remote.controller.R
import app.remote.ui.DiscoveredDeviceUi
import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString

/** Builds the text shown when a reminder is opened. */
internal object ReminderOpenPresentation {
    private const val MAX_NAME_LENGTH = 40

    fun computerName(displayName: String?): String? {
        val sanitized = displayName
            ?.replace(Regex("[\\u0000-\\u001f\\u007f-\\u009f]"), " ")
            ?.split(Regex("\\s+"))
            ?.filter(String::isNotEmpty)
            ?.joinToString(" ")
            ?.take(MAX_NAME_LENGTH)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        return sanitized
    }

    fun line(summary: ReminderOpenSummary, displayName: String?): LabelProvider {
        computerName(displayName)?.let {
            return ResourceString(R.string.reminder_open_line_named, listOf(it, summary.programLabel, summary.status()))
        }
        return ResourceString(R.string.reminder_open_line_generic, listOf(summary.programLabel, summary.status()))
    }

    /** Finds the listed account device that sent the reminder. */
    fun listedComputer(
        summary: ReminderOpenSummary,
        devices: List<DiscoveredDeviceUi>,
    ): DiscoveredDeviceUi? = devices.firstOrNull { device ->
        device.accountOwned && device.deviceId == summary.sourceDeviceId
    }

    fun notice(
        summary: ReminderOpenSummary,
        devices: List<DiscoveredDeviceUi>,
        id: Long,
    ): ReminderOpenNotice {
        val device = listedComputer(summary, devices)
        return ReminderOpenNotice(id, line(summary, device?.displayName), device?.deviceId)
    }
}
