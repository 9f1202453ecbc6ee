package app.remote.ui

import androidx.compose.runtime.Composable

/** The last entry of the main list: "意见反馈" (AccountScreenKt.drawFeedbackButton), which opens the product feedback. */
@Composable
fun LeaveFeedbackCard(onClick: () -> Unit) {
    drawFeedbackButton(onClick)
}
