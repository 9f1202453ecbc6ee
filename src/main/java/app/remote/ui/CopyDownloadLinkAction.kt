package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.ClipboardManager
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
