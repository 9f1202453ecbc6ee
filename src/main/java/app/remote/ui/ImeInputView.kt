/*
 * Gives the soft keyboard a focusable, password-style text target and hands input to the onText
 * and onKey callbacks set by its owner. Each input connection captures the sessionId current at
 * creation. Changing sessionId and then restarting input therefore leaves earlier connections
 * inactive. scheduleRestart posts restartTask only when input is enabled and requested, the view
 * is attached with window focus, and focus can be taken. Attaching and regaining window focus both
 * call it.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.Context
import android.os.IBinder
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

internal class ImeInputView(context: Context) : View(context) {
    /**
     * Until the owner sets a handler, all text is refused.
     */
    var onText: (String) -> Boolean = { false }
    var onKey: (String) -> Unit = {}
    var sessionId: Int = 0
    var textInputDisabled: Boolean = false
    var inputRequested: Boolean = false
    var attachedWindowToken: IBinder? = null
    /** Restarts the IME's input on this view, so it takes the current session's connection. */
    val restartTask = Runnable {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(this)
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        contentDescription = context.getString(R.string.remote_text_input)
    }

    override fun onCheckIsTextEditor(): Boolean = !textInputDisabled

    override fun onCreateInputConnection(info: EditorInfo): InputConnection {
        val currentSessionId = sessionId
        // The password variation with no suggestions, plus the no-personalized-learning flag, asks
        // the keyboard not to predict or learn what is typed.
        info.inputType =
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        info.imeOptions =
            EditorInfo.IME_ACTION_GO or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
        // The selection is reported at 0 because the connection exposes no text.
        info.initialSelStart = 0
        info.initialSelEnd = 0
        return ImeInputConnection(this, currentSessionId)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedWindowToken = windowToken
        scheduleRestart()
    }

    override fun onDetachedFromWindow() {
        // Pending restarts are removed so none runs after detach.
        removeCallbacks(restartTask)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) scheduleRestart()
    }

    fun scheduleRestart() {
        if (!textInputDisabled && inputRequested && isAttachedToWindow && hasWindowFocus() && requestFocus()) {
            // Removing before posting keeps at most one restart pending.
            removeCallbacks(restartTask)
            post(restartTask)
        }
    }
}
