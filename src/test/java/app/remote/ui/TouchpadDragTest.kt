package app.remote.ui

import kotlinx.coroutines.runBlocking
import lan.MainListHostTest
import lan.connectFromMainList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The touchpad's drag (ControllerViewModel.performDrag, run by ConnectionRetryCoroutine2) reaches the host; one that the
 * session refuses (input is paused while a source switch runs) does not escape the drag's coroutine: the controller
 * shows "拖拽失败" with the reason, and the session stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class TouchpadDragTest : MainListHostTest("device_standin41") {
    @Test
    fun aDragReachesTheHostAndARefusedOneIsShownAsFailed() {
        val vm = connectFromMainList(compose, activity, host)
        runBlocking { vm.performDrag(vm.nextRequestId(), vm.session.currentTarget(), 0.2, 0.2, 0.6, 0.6) }
        assertTrue(host.pointerEvent(), host.pointerEvent().startsWith("drag to 0.6"))
        vm.remoteSession.running = true
        runBlocking { vm.performDrag(vm.nextRequestId(), vm.session.currentTarget(), 0.2, 0.2, 0.6, 0.6) }
        assertEquals("拖拽失败", vm.uiState.value.diagnostic)
        assertNotNull(vm.uiState.value.errorDetail)
        assertNotNull(vm.uiState.value.liveSessionHostId)
    }
}
