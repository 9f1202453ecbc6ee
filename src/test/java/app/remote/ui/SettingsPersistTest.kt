package app.remote.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPersistTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** J20: a toggle of the general settings page is saved, and an activity started afresh reads it back. */
    @Test
    fun aToggledSettingSurvivesARestartOfTheActivity() {
        fun openGeneralPage() = showAccountScreen(ControllerViewModel(ApplicationProvider.getApplicationContext())).also {
            compose.onAllNodesWithText("通用")[0].performClick()
        }
        val first = openGeneralPage()
        compose.onNodeWithText("画面填满屏幕").assertIsOff().performClick()
        compose.onNodeWithText("画面填满屏幕").assertIsOn()
        first.pause().stop().destroy()

        openGeneralPage()
        compose.onNodeWithText("画面填满屏幕").assertIsOn()
    }
}
