package com.obdavan.remote.controller.reminder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSystemNotifierTest {
    @Test
    fun tappingAPublishedReminderOpensItInMainActivity() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val event = SmartTaskEventV1(1, "event-000001", "task-completed", null, null, null, null, null, "Build done", null, "2026-01-01T12:00:00Z")
        val item = ReminderInboxItem("envelope_notice0001", "device_desktop01", "channel-main01", "2026-01-01T12:00:00Z", event, false)
        val on = MobileReminderPreferences(receiveReminders = true, systemNotifications = true)
        assertEquals(listOf(item.envelopeId), ReminderSystemNotifier(app).publish(listOf(item), on))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
        assertEquals(item.envelopeId, ReminderOpenBoard.shared.takePendingOpen(SystemClock.elapsedRealtime())?.envelopeId)
    }
}
