package com.obdavan.remote.controller.reminder

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderSystemNotificationPolicyTest {
    @Test
    fun doNotDisturbShowsNothingAndAWaitingEventIsUrgentWithItsKindText() {
        val event = SmartTaskEventV1(1, "event-000001", "waiting", null, null, null, null, null, "Input needed", null, "2026-01-01T12:00:00Z")
        val item = ReminderInboxItem("envelope_notice0001", "device_desktop01", "channel-main01", "2026-01-01T12:00:00Z", event, false)
        val on = MobileReminderPreferences(receiveReminders = true, systemNotifications = true)
        assertNull(ReminderSystemNotificationPolicy.decide(on.copy(doNotDisturb = true), item))
        val decision = ReminderSystemNotificationPolicy.decide(on, item)!!
        assertTrue(decision.urgent)
        assertEquals(ResourceString(R.string.reminder_kind_waiting), decision.body)
    }
}
