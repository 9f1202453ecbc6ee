package app.remote.ui

import app.commerce.CommerceClient
import app.commerce.DefaultSettingsHolder
import app.commerce.PaymentStateHolder
import app.commerce.ProductCode
import com.obdavan.remote.controller.ControllerViewModel

internal class StateSyncCoroutine(
    private val store: ProductCode,
    private val viewModel: ControllerViewModel,
    private val variant: Int,
) {
    suspend operator fun invoke() {
        // Variant 0 refreshes the campaign; any other value refreshes the promo copy.
        when (variant) {
            0 -> {
                val campaign = CommerceClient(store, anonymousToken).fetchCampaign()
                // A null result leaves both the holder and the UI state unchanged.
                if (campaign != null) {
                    PaymentStateHolder.state = campaign.campaign
                    // Only writes when the value differs, so an equal result never reassigns
                    // uiState.
                    if (viewModel.uiState.value.membershipCampaign != campaign.campaign) {
                        viewModel.uiState.value = viewModel.uiState.value.copy(membershipCampaign = campaign.campaign)
                    }
                }
            }

            else -> {
                val promo = CommerceClient(store, anonymousToken).fetchPromo()
                if (promo != null) {
                    DefaultSettingsHolder.promoCopy = promo
                    if (viewModel.uiState.value.membershipPromoCopy != promo) {
                        viewModel.uiState.value = viewModel.uiState.value.copy(membershipPromoCopy = promo)
                    }
                }
            }
        }
    }
}

/**
 * The token source of the campaign and promo requests: they are public (sent without a bearer), so nothing asks it
 * for a token; it captures no account session, so it has none to give.
 */
private val anonymousToken: suspend () -> String = { throw IllegalStateException("commerce request without account") }
