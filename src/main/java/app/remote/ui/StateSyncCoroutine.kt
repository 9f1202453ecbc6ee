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
                val campaign = CommerceClient(store, CommerceRequestStep(1, 0, null)).fetchCampaign()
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
                val promo = CommerceClient(store, CommerceRequestStep(1, 1, null)).fetchPromo()
                if (promo != null) {
                    DefaultSettingsHolder.instance = promo
                    if (viewModel.uiState.value.membershipPromoCopy != promo) {
                        viewModel.uiState.value = viewModel.uiState.value.copy(membershipPromoCopy = promo)
                    }
                }
            }
        }
    }
}
