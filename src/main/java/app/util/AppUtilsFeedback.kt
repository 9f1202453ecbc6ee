@file:JvmName("AppUtils")
@file:JvmMultifileClass

package app.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feedback.BodyLengthError
import app.feedback.FeedbackFlowRowContent
import app.feedback.FeedbackKind
import app.feedback.FeedbackNotice
import app.feedback.FeedbackOutcome
import app.feedback.LabeledButtonContent
import app.feedback.ProductFeedbackDraft
import app.feedback.ProductFeedbackSubmissionState
import app.feedback.ProductFeedbackViewModel
import app.feedback.SelectionContent
import app.feedback.SubmissionPhase
import app.feedback.SubmitOperation
import app.remote.ui.labelAt
import app.ui.ThemeColors
import app.validation.ValidationRules
import com.obdavan.remote.controller.R

/**
 * The product feedback form for [state] of [feedback]: the phase line, a button per feedback kind, the text and the
 * optional reply address with their errors, the notice of the last send, then the send button while signed in
 * ([onSend], to the account API) and the mail hand-off that FeedbackFlowRowContent offers ([onMail]: signed out, or
 * after a send did not go through). An accepted form starts a new draft on the next edit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FeedbackContent(
    state: ProductFeedbackSubmissionState,
    feedback: ProductFeedbackViewModel,
    modifier: Modifier,
    onMail: (Any?) -> Any?,
    onSend: (ProductFeedbackSubmissionState, SubmitOperation) -> Unit,
) {
    val details = remember { FocusRequester() }
    val email = remember { FocusRequester() }
    val errors = state.validate()
    val edit = { change: (ProductFeedbackDraft) -> ProductFeedbackDraft ->
        if (feedback.state.value.phase == SubmissionPhase.ACCEPTED) feedback.dismissAccepted()
        feedback.state.value = feedback.state.value.let { it.copy(draft = change(it.draft)) }
    }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(state.phaseText.labelAt(), color = ThemeColors.textSecondary, fontSize = 13.sp)
        // The kinds' labels are drawn in the accent colour: their buttons take the dark container, so the labels show.
        MaterialTheme(MaterialTheme.colorScheme.copy(primary = MaterialTheme.colorScheme.primaryContainer)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SelectionContent({ kind -> edit { it.copy(kind = kind as FeedbackKind) } }, true).Content(this)
            }
        }
        Row { LabeledButtonContent(state.draft.kind.label.labelAt(), true).Content(this) }
        OutlinedTextField(
            state.draft.details,
            { text -> edit { it.copy(details = text) } },
            Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(details),
            label = { Text(stringResource(R.string.h24_feedback_details)) },
            isError = errors.body != null,
            supportingText = errors.body?.let {
                { Text(stringResource(if (it == BodyLengthError.EMPTY) R.string.h24_feedback_error_empty else R.string.h24_feedback_error_long)) }
            },
        )
        OutlinedTextField(
            state.draft.replyEmail,
            { text -> edit { it.copy(replyEmail = text) } },
            Modifier.fillMaxWidth().focusRequester(email),
            label = { Text(stringResource(R.string.h24_feedback_email)) },
            singleLine = true,
            isError = errors.email != null,
            supportingText = errors.email?.let { { Text(stringResource(R.string.h24_feedback_error_email)) } },
        )
        state.notice?.let {
            val text = if (it == FeedbackNotice.SIGN_IN_REQUIRED) R.string.h24_feedback_sign_in else R.string.h24_feedback_failed
            Text(stringResource(text), color = ThemeColors.Error, fontSize = 13.sp)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.signedIn) {
                val sending = state.phase == SubmissionPhase.SUBMITTING
                Button({ onSend(state, SubmitOperation.SUBMIT) }, Modifier.heightIn(min = 48.dp), enabled = !sending) {
                    LabeledButtonContent(sending, stringResource(R.string.h24_feedback_send)).Content(this)
                }
            }
            val rules = ValidationRules(SUPPORT_MAIL, stringResource(R.string.settings_feedback_desc_title))
            val mailFailed = state.outcome == FeedbackOutcome.NO_MAIL_APP || state.outcome == FeedbackOutcome.FAILED
            FeedbackFlowRowContent(mailFailed, state, feedback, rules, LocalFocusManager.current, onMail, details, email).Content(this)
        }
    }
}

/** Where mailed feedback goes. Guess: the support mailbox of the app's (placeholder) domain. */
private const val SUPPORT_MAIL = "support@app.example"
