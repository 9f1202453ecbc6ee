package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obdavan.remote.controller.ControllerViewModel

/** Two lazy-list item bodies, chosen by [mode]; [Content] emits the chosen one. */
internal class PlanScreenContent(
    val state: ControllerState,
    val model: ControllerViewModel,
    val mode: Int,
) {
    @Composable
    fun Content(scope: Any?) {
        when (mode) {
            0 -> {
                scope as LazyItemScope
                SubscriptionSection(state, model)
            }
            else -> {
                val subscriptions = state.subscriptions
                // Rebuild the refresh reference only when the model instance changes, so the
                // callback stays stable across recompositions.
                val refresh = remember(model) { model::refreshSubscriptions }
                MembershipPlanContent(subscriptions, refresh)
            }
        }
    }
}
