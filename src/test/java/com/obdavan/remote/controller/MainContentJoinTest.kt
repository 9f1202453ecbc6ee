package com.obdavan.remote.controller

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainContentJoinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Once the terms are accepted, the app opens on the main content (the device panel), not on the consent. */
    @Test
    fun acceptedConsentOpensOnTheMainContent() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        compose.onNode(hasScrollAction()).assertExists()
    }
}
