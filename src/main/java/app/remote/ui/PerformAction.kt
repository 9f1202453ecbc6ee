package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Copies [text] to the clipboard (DeferredAction kind 3, after it hides its menu): a copy ticks the haptics and
 * counts in [copied], a clipboard that refuses it counts in [failed], as copyDownloadLink does with the app's
 * haptics.
 */
internal fun performAction(
    clipboard: ClipboardManager,
    text: String,
    haptics: HapticFeedback,
    copied: MutableIntState,
    failed: MutableIntState,
) {
    if (runCatching { clipboard.setText(AnnotatedString(text)) }.isSuccess) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        copied.intValue += 1
    } else {
        failed.intValue += 1
    }
}
