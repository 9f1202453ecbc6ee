package com.obdavan.remote.controller.reminder

import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderPreferencePolicyTest {
    @Test
    fun remindersDefaultOnOnlyWithoutMarkerOrIdentity() {
        assertEquals(
            ReminderPreferenceDecision(ReminderPreferencePolicy.enabled, ReminderPreferenceOrigin.DEFAULT_ON),
            ReminderPreferencePolicy.resolve(null, ReminderOriginMarker.Absent),
        )
        val optOut = StoredReminderChoice(MobileReminderPreferences(), encryptionIdentityPresent = true)
        assertEquals(
            ReminderPreferenceDecision(ReminderPreferencePolicy.disabled, null),
            ReminderPreferencePolicy.resolve(optOut, ReminderOriginMarker.Absent),
        )
        assertEquals(
            ReminderPreferenceDecision(ReminderPreferencePolicy.disabled, null),
            ReminderPreferencePolicy.resolve(null, ReminderOriginMarker.Recorded(ReminderPreferenceOrigin.EXPLICIT_OFF)),
        )
    }
}
