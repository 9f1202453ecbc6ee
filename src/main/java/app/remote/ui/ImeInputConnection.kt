/*
 * Turns what a soft keyboard sends into plain text and two named keys, passed to the owning view's
 * onText and onKey callbacks. A connection is active only while the view allows text input, close
 * has not been called, and the session id captured at creation still equals the view's. Once the
 * view's sessionId changes, older connections reject everything. Composition, selection and
 * surrounding-text requests are refused or answered empty, so the keyboard has no editor state to
 * work on.
 */
package app.remote.ui

import android.text.Editable
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo

internal class ImeInputConnection(
    private val view: ImeInputView,
    private val sessionId: Int,
) : BaseInputConnection(view, false) {
    private var closed = false
    private val active: Boolean
        get() = !view.textInputDisabled && !closed && sessionId == view.sessionId

    override fun closeConnection() {
        closed = true
        super.closeConnection()
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        if (!active) return false
        val output = text?.toString()
        // Empty commits and commits over 256 characters are rejected, so a 300-character commit
        // returns false and sends nothing.
        if (output.isNullOrEmpty() || output.length > 256) return false
        if (output.any { it.isISOControl() }) return false
        return view.onText(output)
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean = false

    override fun finishComposingText(): Boolean = active

    override fun setComposingRegion(start: Int, end: Int): Boolean = false

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // Only a one-character backward delete maps to backspace, and deleting two characters or
        // deleting forward is refused.
        if (!active || beforeLength != 1 || afterLength != 0) return false
        view.onKey("backspace")
        return true
    }

    /**
     * Code-point deletes follow the same single-backspace rule.
     */
    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
        deleteSurroundingText(beforeLength, afterLength)

    override fun performContextMenuAction(id: Int): Boolean = false

    override fun getSelectedText(flags: Int): CharSequence = ""

    override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence = ""

    override fun getTextAfterCursor(length: Int, flags: Int): CharSequence = ""

    override fun getEditable(): Editable? = null

    override fun performEditorAction(actionCode: Int): Boolean {
        if (!active || actionCode !in setOf(EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE)) return false
        view.onKey("enter")
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        if (!active || event.action !in setOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) return false
        val special = event.keyCode in setOf(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER)
        if (special) {
            // DEL and ENTER act on key down only, and the matching key up returns true without
            // sending, so one press gives one key.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            view.onKey(if (event.keyCode == KeyEvent.KEYCODE_DEL) "backspace" else "enter")
            return true
        }
        // Keys held with Ctrl, Alt or Meta are declined rather than typed as text.
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        val codePoint = event.unicodeChar
        // Surrogate code units are not characters on their own.
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint) ||
            codePoint in 0xD800..0xDFFF
        ) return false
        // For ordinary characters, key down sends the text and key up only reports success, so
        // each press types once.
        return event.action == KeyEvent.ACTION_UP || view.onText(String(Character.toChars(codePoint)))
    }
}
