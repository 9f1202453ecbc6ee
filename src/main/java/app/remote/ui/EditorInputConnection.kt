/*
 * Connects an input method to an EditorInputView. Edits go through the base connection's editable,
 * and each finished change is reported via onEdit followed by updateSelection. The connection
 * works only while it is open, the owner is writable and the owner's editCount still equals the
 * value captured at construction. Otherwise every call refuses and reads see an empty buffer.
 * Nested batch edits hold back the report until the outermost batch ends.
 */
package app.remote.ui

import android.text.Editable
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo

internal class EditorInputConnection(private val owner: EditorInputView) : BaseInputConnection(owner, true) {
    /**
     * This is captured once, so any later change to owner.editCount retires the connection.
     */
    private val generation = owner.editCount
    private val closedBuffer = Editable.Factory.getInstance().newEditable("")
    private var batchDepth = 0
    private var pendingNotify = false
    var closed = false

    private val active: Boolean get() = !closed && !owner.readOnly && generation == owner.editCount

    private fun flushEdit() {
        if (!active) return
        // Edits made while the owner is applying state are not reported back to it.
        if (owner.applyingState) return
        pendingNotify = true
        // Example: begin, begin and commitText leave a depth of 2 with a pending report. The first
        // endBatchEdit drops the depth to 1 and reports nothing. The second drops it to 0 and
        // calls onEdit once.
        if (batchDepth == 0) {
            pendingNotify = false
            owner.onEdit(owner.currentState())
            owner.updateSelection()
        }
    }

    override fun getEditable(): Editable = if (active) owner.editable else closedBuffer

    override fun beginBatchEdit(): Boolean =
        if (!active) false else { batchDepth += 1; true }

    override fun endBatchEdit(): Boolean {
        if (!active) return false
        if (batchDepth > 0) batchDepth -= 1
        if (batchDepth == 0 && pendingNotify) flushEdit()
        // True only while an outer batch is still open.
        return batchDepth > 0
    }

    override fun closeConnection() {
        closed = true
        // Clearing the batch state means a closed connection never delivers a deferred report.
        pendingNotify = false
        batchDepth = 0
        super.closeConnection()
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        if (!active) return false
        val result = super.commitText(text, newCursorPosition)
        flushEdit()
        return result
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        if (!active) return false
        val result = super.setComposingText(text, newCursorPosition)
        flushEdit()
        return result
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
        if (!active) return false
        val result = super.setComposingRegion(start, end)
        flushEdit()
        return result
    }

    override fun finishComposingText(): Boolean {
        if (!active) return false
        val result = super.finishComposingText()
        flushEdit()
        return result
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (!active) return false
        val result = super.deleteSurroundingText(beforeLength, afterLength)
        flushEdit()
        return result
    }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
        if (!active) return false
        val result = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        flushEdit()
        return result
    }

    override fun setSelection(start: Int, end: Int): Boolean {
        if (!active) return false
        val result = super.setSelection(start, end)
        flushEdit()
        return result
    }

    override fun performEditorAction(actionCode: Int): Boolean {
        if (!active) return false
        if (actionCode == EditorInfo.IME_ACTION_SEND || actionCode == EditorInfo.IME_ACTION_DONE) {
            owner.onDone()
            return true
        }
        return super.performEditorAction(actionCode)
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        if (!active) return false
        if (event.keyCode == KeyEvent.KEYCODE_DEL) {
            // Only the down event deletes one character before the cursor, reported through the
            // overridden deleteSurroundingText; the up event is consumed without effect.
            if (event.action == KeyEvent.ACTION_DOWN) deleteSurroundingText(1, 0)
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) owner.onDone()
            return true
        }
        val code = event.unicodeChar
        // A zero unicodeChar, a value past the Unicode range, or a Ctrl or Alt chord goes to the
        // base handling. Other characters are committed on key down, and toChars yields a
        // surrogate pair above 0xFFFF.
        if (code < 1 || code >= 0x110000 || event.isCtrlPressed || event.isAltPressed) return super.sendKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) commitText(String(Character.toChars(code)), 1)
        return true
    }
}
