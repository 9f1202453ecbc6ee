package app.remote.ui

import app.commerce.CanBind
import app.commerce.ReferralHelper

internal object DraftRules {
    val label2131690785 = ResourceLabel(2131690785)
    val label2131690783 = ResourceLabel(2131690783)
    val label2131690793 = ResourceLabel(2131690793)
    val label2131690784 = ResourceLabel(2131690784)
    val label2131690782 = ResourceLabel(2131690782)

    /**
     * Submit only when idle, the normalized code is non-empty and the status allows binding.
     */
    fun canSubmitDraft(draft: String, state: ReferralUiState): Boolean {
        return !state.submitting && ReferralHelper.normalizeCode(draft).length > 0 && state.status is CanBind
    }
}
