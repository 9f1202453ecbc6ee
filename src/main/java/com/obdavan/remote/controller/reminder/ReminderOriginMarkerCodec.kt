/*
 * Stores the preference origin as "v1:" followed by its wire value and decodes it back into a
 * marker.
 */
package com.obdavan.remote.controller.reminder

/** Encodes and decodes the stored reminder preference origin marker. */
internal object ReminderOriginMarkerCodec {
    const val MAX_LENGTH = 32
    private const val VERSION_PREFIX = "v1:"

    fun encode(origin: ReminderPreferenceOrigin): String = VERSION_PREFIX + origin.wireValue

    fun decode(value: String?): ReminderOriginMarker = when {
        value == null -> ReminderOriginMarker.Absent
        // Null means nothing is stored, while an overlong value, a missing prefix or an unknown
        // wire value decodes as Unreadable rather than Absent.
        value.length > MAX_LENGTH || !value.startsWith(VERSION_PREFIX) -> ReminderOriginMarker.Unreadable
        else -> ReminderPreferenceOrigin.entries
            .firstOrNull { it.wireValue == value.substring(VERSION_PREFIX.length) }
            ?.let { ReminderOriginMarker.Recorded(it) }
            ?: ReminderOriginMarker.Unreadable
    }
}
