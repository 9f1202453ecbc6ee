package com.obdavan.remote.controller

import android.os.SystemClock
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.obdavan.remote.controller.reminder.ReminderOpenBoard
import com.obdavan.remote.controller.reminder.openCodowIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsAndSetsComposeRoot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertTrue(content.getChildAt(0) is ComposeView)
    }

    @Test
    fun firstLaunchOpensOnTheConsentEntryScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").assertExists()
    }

    @Test
    fun reminderNotificationTapRequestsItsOpenOnce() {
        val intent = openCodowIntent(ApplicationProvider.getApplicationContext(), "envelope_tapped0001")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("envelope_tapped0001", ReminderOpenBoard.shared.takePendingOpen(SystemClock.elapsedRealtime())?.envelopeId)
        Robolectric.buildActivity(MainActivity::class.java, openCodowIntent(ApplicationProvider.getApplicationContext(), "envelope_tapped0001")).setup()
        assertEquals(null, ReminderOpenBoard.shared.takePendingOpen(SystemClock.elapsedRealtime()))
    }
}
