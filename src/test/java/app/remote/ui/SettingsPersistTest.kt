package app.remote.ui

import androidx.test.core.app.ApplicationProvider
import com.obdavan.remote.controller.ControllerViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPersistTest {
    @Test
    fun aToggledSettingSurvivesANewViewModel() {
        ControllerViewModel(ApplicationProvider.getApplicationContext()).setDefaultVideoFill(true)
        val next = ControllerViewModel(ApplicationProvider.getApplicationContext())
        assertTrue(next.uiState.value.preferences.defaultVideoFill)
    }
}
