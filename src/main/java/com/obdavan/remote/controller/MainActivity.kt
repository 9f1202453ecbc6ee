package com.obdavan.remote.controller

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.obdavan.remote.controller.reminder.acceptReminderOpen

/** The app's entry activity: it hosts the Compose root of the controller. */
class MainActivity : ComponentActivity() {
    /** The controller's hub, kept across configuration changes. */
    val viewModel: ControllerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root content is app.remote.ui.mainActivityContent(session, this, overlayState); it joins here once
        // its session, overlay and entry screen compile (left-out.txt).
        setContent { }
        acceptReminderOpen(this, intent, SystemClock.elapsedRealtime())
    }

    /** A reminder notification tapped while the activity runs arrives here (CLEAR_TOP | SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptReminderOpen(this, intent, SystemClock.elapsedRealtime())
    }
}
