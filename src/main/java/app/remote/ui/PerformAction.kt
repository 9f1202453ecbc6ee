package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager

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
) = copyCounted(clipboard, text, copied, failed) { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
