package app.remote.ui

import account.AccountServiceClient
import account.DeviceAccessTokenProvider
import account.HttpResponseData
import account.HttpTransport
import account.OidcConfiguration
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.account.AccountProviderSnapshot
import app.account.AccountPublicSummary
import app.accountidentity.IdentityManager
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import java.net.URL
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A deletion that the server wants re-authenticated goes through the SMS verification, then runs with the device. */
@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val sent = mutableListOf<String>()

    /** Set once the SMS code is confirmed: from then on the device's deletion request is accepted. */
    private var verified = false

    private var rights = RIGHTS

    /** The account service's answers for this one flow. */
    private val transport = object : HttpTransport() {
        override suspend fun send(
            url: String, method: String, body: String?, bearerToken: String?, headers: Map<String, String>, contentType: String,
        ): HttpResponseData {
            val path = URL(url).path
            val device = "X-Codow-Device-Access" in headers
            sent += "$method $path" + if (device) " device" else ""
            return when (path) {
                "/v1/account/data-rights" -> HttpResponseData(200, rights)
                "/v1/account/deletion-requests" ->
                    if (device && verified) HttpResponseData(201, DELETION)
                    // The device-authenticated lane reads the error envelope, the plain one the bare code.
                    else if (device) HttpResponseData(403, """{"schemaVersion":1,"error":{"code":"$REAUTH"}}""")
                    else HttpResponseData(403, """{"error":"$REAUTH"}""")
                "/v1/account/login-devices/verification/send" ->
                    HttpResponseData(200, """{"schemaVersion":1,"maskedPhone":"+86138****8000","resendAfterSeconds":60,"codeTtlSeconds":300}""")
                "/v1/account/login-devices/verification/confirm" ->
                    HttpResponseData(200, """{"schemaVersion":1,"verifiedUntil":"2030-01-01T00:00:00.000Z"}""").also { verified = true }
                else -> HttpResponseData(404, "{}")
            }
        }
    }

    private val access = object : DeviceAccessTokenProvider {
        override suspend fun deviceId() = "device_test"
        override suspend fun accessToken(forceRefresh: Boolean) = "device-token"
        override fun invalidateCache() = Unit
    }

    private fun idle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun signedInViewModel(): ControllerViewModel {
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        val api = "https://sync.app.example"
        vm.accountService = AccountServiceClient(
            OidcConfiguration("$api/oidc", "codow-android", null, api),
            { "token" },
            IdentityManager(ApplicationProvider.getApplicationContext()),
            transport,
            deviceAccess = access,
            clientInfo = { null },
        )
        vm.uiState.value = vm.uiState.value.copy(
            accountMode = "signed-in",
            accountProvider = AccountProviderSnapshot.signedOutSnapshot().copy(account = AccountPublicSummary("account_test", "Test")),
        )
        return vm
    }

    @Test
    fun reauthenticationOpensTheVerificationAndTheCodeRunsTheDeletionWithTheDevice() {
        val vm = signedInViewModel()
        vm.requestAccountDeletion("DELETE")
        idle { vm.uiState.value.loginDevices.verification != null }
        assertEquals(VerificationPurpose.DELETE_ACCOUNT, vm.uiState.value.loginDevices.verification?.purpose)
        assertEquals(false, vm.uiState.value.accountDeletionBusy)

        vm.sendLoginDeviceVerificationCode("13800138000")
        idle { vm.uiState.value.loginDevices.verification?.step == VerificationStep.CODE }
        vm.verifyLoginDeviceCode("123456")
        idle { vm.uiState.value.accountDeletionStatus != null }

        assertEquals("scheduled", vm.uiState.value.accountDeletionStatus?.state)
        assertEquals(ResourceString(2131689517), vm.uiState.value.accountDeletionNotice)
        // Without the device, then with it (refused until verified), then with it after the code.
        val device = "POST /v1/account/deletion-requests device"
        assertEquals(listOf("POST /v1/account/deletion-requests", device, device), sent.filter { "deletion" in it })
    }

    @Test
    fun anAccountThatCannotBeDeletedIsToldSoAndNoRequestIsSent() {
        rights = RIGHTS.replace("\"supported\":true,\"state\":\"available\"",
            "\"supported\":false,\"state\":\"provider-and-local-deletion-runtime-pending\"")
        val vm = signedInViewModel()
        vm.requestAccountDeletion("DELETE")
        idle { vm.uiState.value.accountDataRights != null }
        assertEquals(ResourceString(2131689518), vm.uiState.value.accountDeletionNotice)
        assertEquals(emptyList<String>(), sent.filter { "deletion" in it })
    }

    private companion object {
        const val REAUTH = "account-deletion-reauthentication-required"
        const val RIGHTS = """{"schemaVersion":1,
            "correction":{"accountProfileAuthority":"oidc-provider","providerIssuer":"https://sync.app.example/oidc","codowDeviceNamesEditableLocally":true},
            "deletion":{"supported":true,"state":"available","minimumSecurityDelayHours":24},
            "retention":{"securityEventMetadataDays":180,"remoteSessionRecording":false}}"""
        const val DELETION = """{"schemaVersion":1,"requestId":"delete_0123456789abcdef","state":"scheduled",
            "requestedAt":"2026-01-01T00:00:00Z","executeAfter":"2026-01-02T00:00:00Z","cancellable":true,
            "completedAt":null,"lastFailureCode":null}"""
    }

    /**
     * From the app's start, signed in against the account stand-in: menu, 设置, 隐私 shows the account's data rights; a
     * confirmation other than DELETE is refused before anything is sent; DELETE asks for the SMS verification, and its
     * code schedules the deletion, which the page then shows.
     */
    @Test
    fun thePrivacyPageSchedulesTheDeletionAfterTheSmsCode() {
        withSignedInApp { app, _ -> test(app) }
    }

    private fun test(app: ActivityController<MainActivity>) {
        compose.openSettingsPage(app, "隐私")
        val vm = app.get().viewModel
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        compose.awaitApp { compose.onAllNodesWithText("注销账号").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("数据权利").assertExists()

        compose.onNodeWithText("注销账号").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("delete")
        compose.onNodeWithText("申请注销").performClick()
        compose.awaitApp { vm.uiState.value.accountError != null }
        assertNull(vm.uiState.value.accountDeletionStatus)

        compose.onNodeWithText("注销账号").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("DELETE")
        compose.onNodeWithText("申请注销").performClick()
        compose.awaitApp { vm.uiState.value.loginDevices.verification != null }
        compose.onNodeWithText("请先完成短信验证").assertExists()
        // The signed-in account's phone is known, so the sheet sends the code to it without asking for the number.
        val code = printedCode("login device code") {
            compose.onNodeWithText(LoginDeviceTexts.sendCode.labelFor(context)).performClick()
        }
        compose.onNode(hasContentDescription(LoginDeviceTexts.codeLabel.labelFor(context))).performTextInput(code)
        compose.onNodeWithText(LoginDeviceTexts.verifyAction.labelFor(context)).performClick()
        compose.awaitApp { vm.uiState.value.accountDeletionStatus?.scheduled == true }
        compose.onNodeWithText("已申请注销", substring = true).assertExists()
    }
}
