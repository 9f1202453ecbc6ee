package app.remote.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the menu: «登录设备» → «移除» on another device opens the SMS verification, and once confirmed removes it. */
@RunWith(RobolectricTestRunner::class)
class LoginDevicesMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theMenusLoginDevicesRemoveAnotherDevice() = withSignedInApp { app, server ->
        val tablet = server.addLoginDevice("+8613800138000", "书房平板", "android", "tablet")
        val consent = app.get()
        compose.onNodeWithText("同意并继续").performClick()
        idleUntil { app.get() !== consent }
        val vm = app.get().viewModel
        compose.onAllNodesWithText("菜单")[0].performClick()
        compose.onAllNodesWithText("菜单")[1].performClick()
        compose.onNodeWithText("登录设备").performScrollTo().performClick()
        compose.awaitApp { exists("书房平板") }
        compose.onNodeWithText("移除").performClick()
        compose.awaitApp { exists("发送验证码") }
        val code = printedCode("login device code") { compose.onNodeWithText("发送验证码").performClick() }
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("验证").performClick()
        compose.awaitApp { vm.uiState.value.loginDevices.confirm != null }
        compose.onNode(hasText("移除") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.awaitApp { vm.uiState.value.loginDevices.list?.devices?.none { it.deviceId == tablet } == true }
    }
}
