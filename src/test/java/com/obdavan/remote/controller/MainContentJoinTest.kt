package com.obdavan.remote.controller

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.privacy.PrivacyAcknowledgementStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import session.SessionController

@RunWith(RobolectricTestRunner::class)
class MainContentJoinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** J1: once the terms are accepted, the app opens on the main content (the device panel), not on the consent. */
    @Test
    fun acceptedConsentOpensOnTheMainContent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PrivacyAcknowledgementStore(app).acknowledge(true)
        SessionController(app).record()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        compose.onNode(hasScrollAction()).assertExists()
    }
}
