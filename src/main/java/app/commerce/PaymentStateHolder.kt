/*
 * Holds process-wide payment state and maps failure codes to UI strings.
 */
package app.commerce

import com.obdavan.remote.controller.R
import app.remote.ui.ResourceString

object PaymentStateHolder {
    @Volatile
    var state: MembershipCampaign? = null
    /**
     * Not volatile, so it is read and written under lock, as WeChatPayLauncher does.
     */
    var pendingPayment: PendingPayment? = null
    val lock = Any()

    fun MobilePurchasePresentation.withFailure(message: ResourceString): MobilePurchasePresentation =
        copy(phase = ProviderStatus.FAILED, message = message)

    /**
     * A null or unrecognised code falls back to the generic remote-operation error.
     */
    fun errorResourceFor(code: String?): ResourceString =
        ResourceString(
            when (code) {
                "commerce-account-deleted" -> R.string.commerce_restore_account_changed
                else -> R.string.error_remote_operation
            },
        )

}
