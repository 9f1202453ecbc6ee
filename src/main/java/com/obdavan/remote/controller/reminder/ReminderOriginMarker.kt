package com.obdavan.remote.controller.reminder

/** Result of decoding the stored preference origin marker. */
internal sealed interface ReminderOriginMarker {
    object Absent : ReminderOriginMarker

    data class Recorded(val origin: ReminderPreferenceOrigin) : ReminderOriginMarker

    /**
     * Unreadable differs from Absent: something was stored but could not be decoded.
     */
    object Unreadable : ReminderOriginMarker
}
