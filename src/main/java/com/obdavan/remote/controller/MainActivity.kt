package com.obdavan.remote.controller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

/** The app's entry activity: it hosts the Compose root of the controller. */
class MainActivity : ComponentActivity() {
    /** The controller's hub, kept across configuration changes. */
    val viewModel: ControllerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root content is app.remote.ui.mainActivityContent(session, this, overlayState); it joins here once
        // its session, overlay and entry screen compile (left-out.txt).
        setContent { }
    }
}
