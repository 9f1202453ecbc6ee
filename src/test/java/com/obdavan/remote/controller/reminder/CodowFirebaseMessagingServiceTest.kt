package com.obdavan.remote.controller.reminder

import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodowFirebaseMessagingServiceTest {
    private val settings = mapOf("codow.reminder.aliyun.appKey" to "12345678", "codow.reminder.aliyun.appSecret" to "abcdefghijklmnop")

    @After
    fun clearSettings() = settings.keys.forEach { System.clearProperty(it) }

    @Test
    fun reminderPushEnqueuesTheBackgroundSync() {
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        val service = Robolectric.setupService(CodowFirebaseMessagingService::class.java)
        // Robolectric runs no androidx.startup provider, so WorkManager is started as the manifest's initializer would
        // (once a test run: it stays for the run).
        if (!WorkManager.isInitialized()) WorkManager.initialize(service, Configuration.Builder().build())
        val message = RemoteMessage.Builder("relay@fcm.googleapis.com")
            .setData(mapOf("type" to "reminder-available", "envelopeId" to "envelope_abcdefgh12"))
            .build()
        service.onMessageReceived(message)
        val work = WorkManager.getInstance(service).getWorkInfosForUniqueWork("codow-reminder-wake").get().single()
        assertTrue(ReminderBackgroundWorker::class.java.name in work.tags)
    }
}
