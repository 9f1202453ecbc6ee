/*
 * Derives desktop computer names from an account device directory, normalizes a display name, and
 * picks the title and subtitle for a program reminder. Only devices that are not revoked and run
 * on Windows, macOS or Linux are kept, mapped from device id to display name.
 */
@file:JvmName("ReminderComputerNamesKt")

package com.obdavan.remote.controller.reminder

import app.account.AccountDeviceDirectory
import app.remote.ui.JoinedParts
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import java.util.Locale

internal fun reminderComputerNamesFrom(directory: AccountDeviceDirectory?): Map<String, String> =
    directory?.devices.orEmpty().filter { it.revokedAt == null && it.platform in DESKTOP_PLATFORMS }
        .associate { it.deviceId to it.displayName }

internal fun reminderComputerDisplayName(name: String?): String? {
    var result = name
        ?.replace(Regex("[\\u0000-\\u001f\\u007f-\\u009f]"), " ")
        ?.split(Regex("\\s+"))
        ?.filter(String::isNotEmpty)
        ?.joinToString(" ") ?: return null
    // Each suffix is checked once, in order and ignoring case, so "Desk Controller.local" loses
    // only ".local". The length check keeps a name that is just the suffix.
    listOf(" controller", ".local").forEach { suffix ->
        if (result.length > suffix.length && result.lowercase(Locale.ROOT).endsWith(suffix)) {
            result = result.dropLast(suffix.length).trim()
        }
    }
    // Trimming after the 40-character cut drops a trailing space left by the cut.
    return result.take(40).trim().takeIf { it.isNotEmpty() }
}

internal fun programReminderPresentation(
    hostLabel: String?,
    headline: LabelProvider,
    fallbackSubtitle: String?,
): Pair<LabelProvider, LabelProvider?> {
    // A non-blank host label becomes the title, and the subtitle is built from the headline plus
    // any non-empty fallback subtitle.
    hostLabel?.takeIf { it.isNotBlank() }?.let { label ->
        val details = listOfNotNull(headline, fallbackSubtitle?.takeIf { it.isNotEmpty() }?.let(::LiteralText))
        // A single part is shown as is; several parts are joined with the string resource.
        return LiteralText(label) to if (details.size == 1) details[0] else JoinedParts(2131690806, details)
    }
    // When there is no usable label, the fallback subtitle is kept even if it is empty.
    return headline to fallbackSubtitle?.let(::LiteralText)
}

private val DESKTOP_PLATFORMS = setOf("windows", "macos", "linux")
