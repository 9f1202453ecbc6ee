package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.haptics.ActionType
import com.obdavan.remote.controller.ui.haptic.CodowHapticPerformer

internal class CopyDownloadLinkAction(
    private val clipboard: ClipboardManager,
    private val link: String,
    private val haptics: CodowHapticPerformer,
    private val clickCount: MutableIntState,
    private val pressCount: MutableIntState,
) : () -> Unit {
    /**
     * A named () -> Unit that forwards its captured state to copyDownloadLink.
     */
    override fun invoke() {
        copyDownloadLink(clipboard, link, haptics, clickCount, pressCount)
    }
}

/**
 * Copies the download [link] to the clipboard. A copy ticks the haptics and counts in [copied]; a clipboard that
 * refuses it counts in [failed] (the "已复制" / "复制失败" notes key on the two counts; which count is which is a guess).
 */
internal fun copyDownloadLink(
    clipboard: ClipboardManager,
    link: String,
    haptics: CodowHapticPerformer,
    copied: MutableIntState,
    failed: MutableIntState,
) = copyCounted(clipboard, link, copied, failed) { haptics.perform(ActionType.TAP) }

/** Copies [text] to the clipboard: a copy runs [tick] and counts in [copied], a refused one counts in [failed]. */
internal fun copyCounted(clipboard: ClipboardManager, text: String, copied: MutableIntState, failed: MutableIntState, tick: () -> Unit) {
    if (runCatching { clipboard.setText(AnnotatedString(text)) }.isSuccess) {
        tick()
        copied.intValue += 1
    } else {
        failed.intValue += 1
    }
}
