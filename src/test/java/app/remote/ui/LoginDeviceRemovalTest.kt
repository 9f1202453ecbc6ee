package app.remote.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another login device of the account is removed once this phone passes the SMS verification. */
@RunWith(RobolectricTestRunner::class)
class LoginDeviceRemovalTest {
    private val account = SignedInAccount()
    private val vm = account.vm

    @After
    fun stop() = account.close()

    @Test
    fun aWrongCodeIsRefusedAndTheRightOneRemovesTheDevice() {
        val tablet = account.server.addLoginDevice("+86" + account.phone, "书房平板", "android", "tablet")
        // The sign-in claimed this phone for the account: its device access lists the login devices.
        account.idle { vm.uiState.value.accountDeviceDirectory != null }
        vm.refreshLoginDevices()
        account.idle { vm.uiState.value.loginDevices.list?.devices?.any { it.deviceId == tablet } == true }

        vm.requestLoginDeviceRemoval(tablet)
        val code = account.printedCode("login device code") { vm.sendLoginDeviceVerificationCode(account.phone) }
        account.idle { vm.uiState.value.loginDevices.verification?.step == VerificationStep.CODE }
        vm.verifyLoginDeviceCode(if (code == "000000") "000001" else "000000")
        account.idle { vm.uiState.value.loginDevices.verification?.let { !it.busy && it.error != null } == true }
        // Four attempts are left after the first wrong code.
        assertEquals(PluralText(listOf(4), 2131558406, 4), vm.uiState.value.loginDevices.verification?.error)
        assertFalse(vm.uiState.value.loginDevices.verification!!.codeLocked)

        vm.verifyLoginDeviceCode(code)
        account.idle { vm.uiState.value.loginDevices.confirm != null }
        vm.confirmLoginDeviceRemoval()
        account.idle { vm.uiState.value.loginDevices.confirm == null }
        assertTrue(vm.uiState.value.loginDevices.list!!.devices.none { it.deviceId == tablet })
        // The next list from the account service no longer holds it either.
        vm.refreshLoginDevices()
        account.idle { !vm.uiState.value.loginDevices.loading }
        assertEquals(listOf(true), vm.uiState.value.loginDevices.list!!.devices.map { it.current })
    }
}
