package com.obdavan.remote.controller

import androidx.test.core.app.ApplicationProvider
import app.remote.ui.ClearJobLambda
import app.remote.ui.ViewModelActionLambda
import kotlinx.coroutines.Job
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControllerViewModelTest {
    @Test
    fun finishedJobClearsOnlyItsOwnSlotAndResetCancelsTheSession() {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        val old = Job()
        val current = Job()
        val key = Job()
        vm.retryJob = current
        vm.connectJob4 = Job()
        vm.pendingKeys.add(key)
        // A stale job finishing leaves the newer one in place.
        ClearJobLambda(vm, old, 1).invoke(null)
        assertSame(current, vm.retryJob)
        ClearJobLambda(vm, current, 1).invoke(null)
        assertNull(vm.retryJob)

        val connect = vm.connectJob4!!
        var ran = false
        ViewModelActionLambda({ ran = true }, vm, 0).invoke()
        assertTrue(ran && connect.isCancelled && key.isCancelled)
        assertNull(vm.connectJob4)
        assertTrue(vm.pendingKeys.isEmpty())
    }
}
