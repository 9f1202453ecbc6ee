package app.remote.ui

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.LanHost

/**
 * On the remote screen of a live LAN session, the touchpad, the PC keyboard's shortcuts, the text editor and the
 * quick replies reach the host stand-in through the app's channel, and the host applies them to its screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RemoteInputTest {
    // The screen's coroutines resume on the test thread, as the app's do on its main thread: the rule's default
    // (unconfined) one resumes them on the thread that answers, which races the test's own IME calls.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val host = LanHost("device_standin05", "书房电脑", 0, "239.255.43.126", 0)
    private val screens = OpenRemoteScreens(compose)

    /** The screen's loops end with their composition, activity and view model, so no later test sees them. */
    @After
    fun tearDown() {
        screens.end()
        host.stop()
    }

    /** Connects to the host stand-in over the LAN and shows the remote screen; returns the view model and activity. */
    private fun connect(): Pair<ControllerViewModel, ComponentActivity> {
        val activity = screens.activity()
        val app = activity.application
        provideEgl(app)
        val vm = screens.lanSession(app, host, "device_standin05")
        awaitTrue { vm.remoteSession.mediaState.value.videoTrack != null && vm.remoteSession.mediaState.value.controlReady }
        activity.showRemoteScreen(vm)
        compose.waitForIdle()
        return vm to activity
    }

    @Test
    fun theTouchpadMovesClicksAndScrollsTheHostsPointer() {
        connect()
        compose.onNodeWithText("触控板").performClick()
        // A slide to the right moves the pointer right of the middle; a tap clicks there.
        compose.onNodeWithContentDescription("触控板").performTouchInput { swipeRight(centerX, centerX + width / 4f) }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("触控板").performTouchInput { down(center); up() }
        awaitTrue { host.pointerEvent().startsWith("left click at 0.7") }
        compose.onNodeWithText("右键").performClick()
        awaitTrue { host.pointerEvent().startsWith("right click at 0.7") }
        compose.onNodeWithContentDescription("滚动").performTouchInput { swipeDown(top + 10f, bottom - 10f) }
        awaitTrue { host.pointerEvent().startsWith("wheel -") }
    }

    @Test
    fun theKeyboardsCopyShortcutPressesCtrlCOnTheHost() {
        val (vm) = connect()
        compose.onNodeWithText("键盘").performClick()
        compose.onNodeWithText("Combos").performClick()
        compose.onNodeWithText("复制").performClick()
        awaitTrue { host.lastKeys() == "Ctrl+C" }
        // The combination's keys went up again: a key typed next is plain text.
        assertTrue(vm.sendRemotePcKeys(listOf(KeyEvent(true, false, "KeyA"), KeyEvent(false, false, "KeyA"))))
        awaitTrue { host.screenText() == "a" }
    }

    @Test
    fun textTypedThroughTheImeReachesTheHostAndADeleteOnTheEmptyFieldErasesThere() {
        val (_, activity) = connect()
        compose.onNodeWithText("打字").performClick()
        compose.waitForIdle()
        val editor = findViews(activity.window.decorView).single()
        val ime = editor.onCreateInputConnection(EditorInfo())
        // The IME composes 你好 and commits it, then commits " hello" as typed.
        ime.setComposingText("ni", 1)
        ime.setComposingText("你好", 1)
        ime.commitText("你好", 1)
        // The host has it: the field holds only its marker again.
        awaitTrue { host.screenText() == "你好" && editor.currentState().text == "\u2063" }
        ime.commitText(" hello", 1)
        awaitTrue { host.screenText() == "你好 hello" }
        // The field holds nothing the host lacks: a delete there is a backspace on the host.
        awaitTrue { editor.currentState().text == "\u2063" }
        ime.deleteSurroundingText(1, 0)
        awaitTrue { host.screenText() == "你好 hell" }
    }

    @Test
    fun aQuickReplyIsAddedMovedSentAndRemoved() {
        val (vm) = connect()
        compose.onNodeWithText("快捷回复").performClick()
        compose.onNodeWithText("新的快捷回复").performTextInput("收到，马上处理")
        compose.onNodeWithText("添加").performClick()
        compose.waitForIdle()
        val added = vm.quickReplies().last()
        assertEquals("收到，马上处理", added.text)
        // Moved one place up, saved as the user's list.
        val last = vm.quickReplies().size
        compose.onNodeWithContentDescription("上移第 $last 条").performScrollTo().performClick()
        awaitTrue { vm.quickReplies()[last - 2].id == added.id }
        // Sent: the host types it.
        compose.onNodeWithText("收到，马上处理").performScrollTo().performClick()
        awaitTrue { host.screenText() == "收到，马上处理" }
        // Removed.
        compose.onNodeWithContentDescription("删除第 ${last - 1} 条").performScrollTo().performClick()
        awaitTrue { vm.quickReplies().none { it.id == added.id } }
    }

    private fun awaitTrue(done: () -> Boolean) =
        screens.awaitTrue(15_000, { "; host shows \"${host.screenText()}\", ${host.lastKeys()}, ${host.pointerEvent()}" }, done)

    private fun findViews(view: View): List<EditorInputView> = when (view) {
        is EditorInputView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { findViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
