package app.feedback

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.remote.ui.awaitApp
import app.remote.ui.openSettingsPage
import app.remote.ui.withSignedInApp
import com.obdavan.remote.controller.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.AccountServer

/** Feedback written on the help page goes to the account service with its kind; an empty one is not sent. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aProblemReportIsSentAndAnEmptyTextIsRefused() {
        withSignedInApp(::test)
    }

    /** From the app's start, signed in: menu, 设置, 帮助与反馈, then its feedback row. */
    private fun test(app: ActivityController<MainActivity>, server: AccountServer) {
        compose.openSettingsPage(app, "帮助与反馈")
        // The page names this phone by the account device id that the sign-in claimed.
        compose.onNodeWithText(app.get().viewModel.uiState.value.accountDeviceDirectory!!.devices.single().deviceId).assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("意见反馈") and hasClickAction())
        compose.onNode(hasText("意见反馈") and hasClickAction()).performClick()

        compose.onNodeWithText("问题").performClick()
        compose.onNodeWithText("发送").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("请填写反馈内容").assertExists()

        compose.onNode(hasSetTextAction() and hasText("反馈内容")).performTextInput("远程画面偶尔卡住")
        compose.onNodeWithText("发送").performClick()
        compose.awaitApp { server.storedFeedback("+8613800138000").isNotEmpty() }
        assertEquals(listOf("problem: 远程画面偶尔卡住"), server.storedFeedback("+8613800138000"))
        compose.awaitApp { app.get().viewModel.productFeedback.state.value.phase == SubmissionPhase.ACCEPTED }
        compose.onNodeWithText("反馈已提交，感谢你的帮助").assertExists()
    }
}
