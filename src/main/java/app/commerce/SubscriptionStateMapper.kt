/*
 * Converts a subscription snapshot into the screen presentation: one notice for the whole list,
 * picked from the eligibility reason, and for each subscription a channel, status, validity
 * period, renewal line and optional action hint, all as resource-string values. The labels come
 * from the provider, state, trial flag and a three-valued auto-renew flag. Unknown states fall
 * back to the revoked label and unknown providers to the app store label. idleState gives a bare
 * IDLE presentation with no items.
 */
package app.commerce

import com.obdavan.remote.controller.R
import app.remote.ui.DateTimeValue
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import java.time.Instant
import java.time.ZoneId

internal object SubscriptionStateMapper {
    fun idleState() = MobileSubscriptionPresentation(
        phase = CommercePhase.IDLE,
    )

    /**
     * apple-app-store is not included; this check decides the no-auto-renew wording in the renewal
     * label.
     */
    fun isAppStorePayment(channel: String): Boolean =
        channel == "wechat-app-pay" || channel == "alipay-app-pay"

    fun toScreenState(snapshot: MobileSubscriptionSnapshot): MobileSubscriptionPresentation {
        val subscriptions = snapshot.subscriptions
        val renewalState = snapshot.eligibility.reason
        // The eligibility reason is checked before emptiness, so an unconfirmed renewal shows its
        // notice even with no subscriptions; a non-empty list with any other reason gets no
        // notice.
        val notice = when {
            renewalState == "renewal-state-unconfirmed" -> {
                R.string.commerce_subscriptions_unconfirmed
            }
            renewalState == "renewal-still-enabled" -> {
                R.string.commerce_subscriptions_wechat_active
            }
            subscriptions.isEmpty() -> R.string.commerce_subscription_state_idle
            else -> null
        }?.let(::ResourceString)
        return MobileSubscriptionPresentation(
            configured = true,
            phase = CommercePhase.READY,
            subscriptionItems = subscriptions.map { item ->
                val channel = item.provider
                val trialActive = item.introductoryTrial
                val autoRenew = item.autoRenewEnabled
                val rawState = item.state
                // Every other provider, apple-app-store included, gets the app store label.
                val channelLabel = when (channel) {
                    "wechat-app-pay" -> R.string.commerce_channel_wechat_app_pay
                    "alipay-app-pay" -> R.string.commerce_channel_alipay_app_pay
                    else -> R.string.commerce_channel_app_store
                }
                // Any state not listed, "revoked" among them, maps to the revoked label.
                val statusLabel = when (rawState) {
                    "active" -> {
                        if (trialActive) {
                            R.string.commerce_subscription_active_trial
                        } else {
                            R.string.commerce_subscription_active
                        }
                    }
                    "grace" -> R.string.commerce_subscription_grace
                    "billing-retry" -> R.string.commerce_subscription_billing_retry
                    "expired" -> R.string.commerce_subscription_expired
                    else -> R.string.commerce_subscription_revoked
                }
                // validUntil must be an ISO-8601 instant; Instant.parse throws otherwise, which
                // stops the whole mapping. It is shown in the device's default zone.
                val periodLabel = ResourceString(
                    R.string.commerce_subscription_period_format,
                    listOf(DateTimeValue(Instant.parse(item.validUntil), ZoneId.systemDefault(), R.string.commerce_octal_code)),
                )
                // Order matters: true auto-renew wins first, then WeChat or Alipay payments get
                // their own wording whatever the flag, and only after that does null mean unknown.
                // E.g. alipay-app-pay on trial with autoRenew null gives the trial-stops text with
                // an empty argument.
                val renewalLabel = when {
                    autoRenew == true -> ResourceString(R.string.app_account_membership_auto_renew_active)
                    isAppStorePayment(channel) -> {
                        if (trialActive) {
                            ResourceString(R.string.commerce_subscription_trial_stops_format, listOf(LiteralText("")))
                        } else {
                            ResourceString(R.string.commerce_subscription_app_store_no_auto)
                        }
                    }
                    autoRenew == null -> ResourceString(R.string.commerce_subscription_renewal_unknown)
                    // A false flag splits by whether the subscription still runs (active or grace)
                    // or has ended.
                    rawState in setOf("active", "grace") -> {
                        ResourceString(R.string.commerce_subscription_auto_renew_disabled)
                    }
                    else -> ResourceString(R.string.commerce_subscription_auto_renew_disabled_ended)
                }
                // The first match wins, so a WeChat subscription in billing-retry with auto-renew
                // on shows the repair hint, not the auto-renew hint.
                val actionHintLabel = when {
                    rawState == "billing-retry" -> {
                        ResourceString(R.string.commerce_subscription_payment_repair_required)
                    }
                    rawState == "revoked" -> ResourceString(R.string.commerce_subscription_refund_revoked)
                    channel == "wechat-app-pay" && autoRenew == true -> {
                        ResourceString(R.string.commerce_subscription_wechat_auto_renew_hint)
                    }
                    else -> null
                }
                MobileSubscriptionItem(
                    channel = ResourceString(channelLabel),
                    status = ResourceString(statusLabel),
                    period = periodLabel,
                    renewal = renewalLabel,
                    actionHint = actionHintLabel,
                    appStoreManagement = channel == "apple-app-store",
                )
            },
            notice = notice,
            subscriptions = subscriptions,
        )
    }
}
