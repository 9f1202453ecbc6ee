package app.commerce

import android.content.Context
import androidx.compose.runtime.Composable
import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** The commerce part's fixed messages, each one string resource. */
internal sealed class UiText(val id: Int) : LabelProvider {
    @Composable
    override fun labelAt(i: Int): String = ResourceString(id).labelAt(i)

    override fun labelFor(context: Context): String = ResourceString(id).labelFor(context)

    data object MembershipStatusActive : UiText(R.string.mobile_commerce_active)
    data object MembershipStatusAutoRenewEnabled : UiText(R.string.commerce_subscriptions_wechat_active)
    data object MembershipStatusRenewalUnconfirmed : UiText(R.string.commerce_subscriptions_unconfirmed)
    data object MembershipStatusUnavailable : UiText(R.string.mobile_commerce_error_unavailable)
    data object PlanMonthly : UiText(R.string.account_plan_comparison_monthly)
    data object PlanAnnual : UiText(R.string.account_plan_comparison_annual)
    data object PlanAutoRenew : UiText(R.string.account_plan_comparison_renewal)
    data object PlanTrial : UiText(R.string.account_plan_trial)
}
