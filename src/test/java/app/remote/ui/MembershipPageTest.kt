package app.remote.ui

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import app.commerce.CommercePhase
import app.commerce.MobileCommerceProduct
import app.commerce.MobilePurchasePresentation
import app.commerce.ProviderStatus
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountServer
import standin.CommerceServer

/** The membership page against the commerce stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class MembershipPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val account = AccountServer(0)
    private val commerce = CommerceServer(0)

    @After
    fun stop() {
        endSignedInApp(app)
        account.stop()
        commerce.stop()
    }

    private var app: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /**
     * The app signed in with the account stand-in, then pointed at the commerce stand-in; the terms accepted, the main
     * screen's menu opens the membership page.
     */
    private fun signedIn(): MainActivity {
        val controller = signedInApp(account).also { app = it }
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${commerce.port()}")
        val consent = controller.get()
        compose.onNodeWithText("同意并继续").performClick()
        // The accepted terms recreate the activity on the main content.
        idleUntil { controller.get() !== consent }
        // Signed in, the main screen loads the membership (its promo follows it) before any membership page opens.
        idleUntil { controller.get().viewModel.uiState.value.commerce.phase == CommercePhase.READY }
        compose.onAllNodesWithText("菜单")[0].performClick()
        compose.onNodeWithText("账号").performClick()
        compose.onNodeWithText("会员").performClick()
        return controller.get()
    }

    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * The plans of the catalog show, and the purchase is closed: the stand-in's catalog has no priced currency, so no
     * checkout can start. A checkout of a priced plan on Alipay is refused by the stand-in, and the page says so.
     */
    @Test
    fun plansShowAndTheCheckoutIsRefused() {
        val activity = signedIn()
        val vm = activity.viewModel
        shows("专业版 年付")
        shows("专业版 连续包月")
        shows("当前暂未开放购买")
        assertEquals(false, vm.uiState.value.mobilePurchase.isPurchasable)

        val priced = MobileCommerceProduct(9_900, "alipay-app-pay", "pro.annual.alipay", "pro.annual", "personal", "专业版 年付", "CNY")
        vm.uiState.update {
            it.copy(mobilePurchase = MobilePurchasePresentation(true, ProviderStatus.READY, listOf(priced), priced.providerProductId, provider = "alipay-app-pay"))
        }
        vm.startMembershipPurchase("alipay-app-pay")
        idleUntil { vm.uiState.value.mobilePurchase.phase == ProviderStatus.FAILED }
        assertEquals(null, vm.uiState.value.mobilePurchase.attempt?.orderId)
        shows(activity.getString(com.obdavan.remote.controller.R.string.user_wechat_checkout_unavailable))
    }

    /** An unknown referral code is refused with its hint; a partner's code binds and the page shows the binding. */
    @Test
    fun referralCodeIsRefusedThenBound() {
        val activity = signedIn()
        val vm: ControllerViewModel = activity.viewModel
        // The membership page's referral row, at the end of its list, opens the referral page.
        // (The menu's list stays under the page: the page is the last scrollable node.)
        compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("填写邀请码"))
        compose.onNodeWithText("填写邀请码").performClick()
        shows("填写好友分享的邀请码")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("nope 1234")
        compose.waitUntil(10_000) { vm.tokenStore.uiState.value.status is app.commerce.CanBind }
        field.performImeAction()
        shows("邀请码不存在")
        field.performTextReplacement("friend2026")
        field.performImeAction()
        shows("已绑定邀请码")
        shows("书房电脑的主人")
        compose.onNodeWithText("FRIEND2026").assertExists()
    }
}
