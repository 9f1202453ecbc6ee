package app.remote.ui

import app.commerce.CanBind
import app.commerce.ReferralHelper

internal object DraftRules {
    val label2131690785 = ResourceLabel(2131690785)
    val label2131690783 = ResourceLabel(2131690783)
    val label2131690793 = ResourceLabel(2131690793)
    val label2131690784 = ResourceLabel(2131690784)
    val label2131690782 = ResourceLabel(2131690782)

    /** The page's title, the code's label, the hint before any refusal, the bound code's title, the account entry. */
    val title = label2131690782
    val codeLabel = label2131690783
    val defaultHint = label2131690784
    val boundTitle = label2131690785
    val entryTitle = label2131690793

    /**
     * Submit only when idle, the normalized code is non-empty and the status allows binding.
     */
    fun canSubmitDraft(draft: String, state: ReferralUiState): Boolean {
        return !state.submitting && ReferralHelper.normalizeCode(draft).length > 0 && state.status is CanBind
    }
}
