package app.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.obdavan.remote.controller.ControllerViewModel

class PlanScreenContent(
    val state: ControllerState,
    val model: ControllerViewModel,
    val mode: Int,
) : (Any?, Composer, Int) -> Unit {
    override fun invoke(scope: Any?, composer: Composer, changed: Int) {
        when (mode) {
            0 -> {
                scope as LazyItemScope
                // When the changed bits report no change and the composer is skipping, the
                // previous output is kept.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    SubscriptionSection(state, model, composer, 0)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val subscriptions = state.subscriptions
                    composer.startReplaceGroup(1418911088)
                    val modelChanged = composer.changedInstance(model)
                    var refresh = composer.rememberedValue()
                    // Rebuild the refresh reference only when the model instance changes or
                    // nothing is remembered yet, so the callback stays stable across
                    // recompositions.
                    if (modelChanged || refresh === Composer.Empty) {
                        val reference = model::refreshSubscriptions
                        composer.updateRememberedValue(reference)
                        refresh = reference
                    }
                    composer.endReplaceGroup()
                    @Suppress("UNCHECKED_CAST")
                    MembershipPlanContent(subscriptions, refresh as () -> Unit, composer, 0)
                }
            }
        }
    }
}
