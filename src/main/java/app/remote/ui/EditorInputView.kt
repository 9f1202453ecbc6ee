/*
 * Keeps an Editable that mirrors the text for the soft keyboard, starting as one placeholder
 * character with the cursor after it. onCreateInputConnection hands the keyboard an
 * EditorInputConnection over this view. applyState pushes a TextFieldValue into the buffer,
 * currentState reads one back, and reset, showKeyboard and restartInput build on these. The
 * readOnly flag stops those writers and the keyboard requests, and makes new connections start
 * closed.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** The text editor's input connection target. Owns the IME-side mirror buffer. */
@Suppress("TooManyFunctions")
internal class EditorInputView(context: Context) : View(context) {
    /**
     * True only while applyState is writing the buffer; the finally block clears it even if a step
     * throws.
     */
    var applyingState = false
    val editable: Editable =
        Editable.Factory.getInstance().newEditable("\u2063")
    var inputConnection: EditorInputConnection? = null
    var readOnly = false

    /** Number of resets made by [reset]. */
    var editCount = 0L
    var onDone: () -> Unit = {}
    var onEdit: (Any) -> Unit = { _ -> }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        contentDescription = context.getString(R.string.editor_input_description)
        // Puts the cursor after the placeholder, at offset 1, so the keyboard starts with the
        // caret past it.
        Selection.setSelection(editable, editable.length)
    }

    /**
     * Looked up on each access; the !! throws if the system returns no InputMethodManager.
     */
    private val manager: InputMethodManager
        get() = context.getSystemService(InputMethodManager::class.java)!!

    /** Puts the buffer back to its placeholder character with the cursor after it. */
    fun reset() {
        if (readOnly) return
        // Counted only when not read-only, since the early return skips it.
        editCount++
        applyState(TextFieldValue("\u2063", TextRange(1, 1)))
    }

    fun hideKeyboard() {
        manager.hideSoftInputFromWindow(windowToken, 0)
    }

    fun restartInput() {
        if (readOnly) return
        requestFocus()
        manager.restartInput(this)
        showKeyboard()
    }

    fun updateSelection() {
        // Both are -1 when nothing is composing, and that value is passed on to the keyboard as
        // is.
        val composingStart = BaseInputConnection.getComposingSpanStart(editable)
        val composingEnd = BaseInputConnection.getComposingSpanEnd(editable)
        manager.updateSelection(
            this,
            Selection.getSelectionStart(editable),
            Selection.getSelectionEnd(editable),
            composingStart,
            composingEnd,
        )
    }

    fun showKeyboard() {
        if (readOnly) return
        requestFocus()
        manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    fun applyState(next: TextFieldValue) {
        // Nothing to do when the buffer already holds this state.
        if (readOnly || next == currentState()) return
        applyingState = true
        try {
            val text = next.text
            if (editable.toString() != text) {
                editable.replace(0, editable.length, text)
            }
            // Old composing spans are always cleared and then recreated from next.composition, so
            // a null composition leaves none.
            BaseInputConnection.removeComposingSpans(editable)
            val composition = next.composition
            if (composition != null) {
                EditorInputConnection(this).setComposingRegion(
                    composition.min,
                    composition.max,
                )
            }
            val selection = next.selection
            // Clamped to the buffer: with text "ab", a selection of 5..5 becomes 2..2.
            Selection.setSelection(
                editable,
                selection.start.coerceIn(0, editable.length),
                selection.end.coerceIn(0, editable.length),
            )
            // Tells the keyboard about the new selection and composing span.
            updateSelection()
        } finally {
            applyingState = false
        }
    }

    fun currentState(): TextFieldValue {
        val composingStart = BaseInputConnection.getComposingSpanStart(editable)
        val composingEnd = BaseInputConnection.getComposingSpanEnd(editable)
        return TextFieldValue(
            editable.toString(),
            TextRange(
                Selection.getSelectionStart(editable).coerceIn(0, editable.length),
                Selection.getSelectionEnd(editable).coerceIn(0, editable.length),
            ),
            if (composingStart < 0 || composingEnd <= composingStart) {
                null
            } else {
                TextRange(composingStart, composingEnd)
            },
        )
    }

    override fun onCheckIsTextEditor(): Boolean = !readOnly

    override fun onCreateInputConnection(info: EditorInfo): InputConnection {
        // Multi-line text, no fullscreen or extract UI, and a Done action key.
        info.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        info.imeOptions =
            EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_ACTION_DONE
        info.initialSelStart = Selection.getSelectionStart(editable)
        info.initialSelEnd = Selection.getSelectionEnd(editable)
        // Each call makes a new connection, closed from the start when read-only, and replaces the
        // stored inputConnection.
        return EditorInputConnection(this).also {
            it.closed = readOnly
            inputConnection = it
        }
    }
}
