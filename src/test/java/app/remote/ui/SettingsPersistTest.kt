package app.remote.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdavan.remote.controller.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPersistTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A toggle of the general settings page (menu, 设置, 通用) is saved, and the app started afresh reads it back. */
    @Test
    fun aToggledSettingSurvivesARestartOfTheActivity() {
        fun openGeneralPage() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
            compose.openSettingsPage(it, "通用")
        }
        val first = openGeneralPage()
        compose.onNodeWithText("画面填满屏幕").assertIsOff().performClick()
        compose.onNodeWithText("画面填满屏幕").assertIsOn()
        // Its composition ends first, so that the next activity's waits do not wait on its window.
        first.get().setContent {}
        shadowOf(Looper.getMainLooper()).idle()
        first.pause().stop().destroy()

        openGeneralPage()
        compose.onNodeWithText("画面填满屏幕").assertIsOn()
    }
}
