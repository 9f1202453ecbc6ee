/*
 * Acts as a one-argument callback bound to a single Compose state holder; the selector chooses
 * whether it builds and publishes a view, tears one down, stores a value converted from the
 * argument, or forwards the argument to a function held in the state. Cases 0 and 2 store the new
 * view and return it, while release cases 1, 3 and 15 clear the state only if it still holds that
 * same view, so releasing a view that was already replaced leaves the newer one in place. All
 * other cases return Unit. Arguments are cast without checks, so a wrong type for the selector
 * throws ClassCastException.
 */
package app.remote.ui

import android.content.Context
import android.net.Uri
import android.text.Selection
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import com.obdavan.remote.controller.ControllerViewModel
import common.SharedLambdas
import remote.session.ViewportState
import java.util.Locale
import androidx.compose.ui.unit.IntSize

/** Callback that updates or reads [state]; [selector] picks which update runs. */
class StateUpdater2(
    val selector: Int,
    val state: MutableState<Any?>,
) : (Any?) -> Any? {
    /**
     * The model argument is not stored or used; this constructor only fixes the selector at 19.
     */
    constructor(state: MutableState<Any?>, model: ControllerViewModel) : this(19, state)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (selector) {
            0 -> {
                val view = KeyboardInputView(value as Context)
                state.value = view
                return view
            }
            1 -> {
                val view = value as KeyboardInputView
                val editable = view.editable
                view.released = true
                view.inputConnection?.closed = true
                view.textListener = InputCallbacks(2)
                view.keyListener = SharedLambdas(17)
                // Composing spans are removed before the text is cleared, and the selection is
                // reset to 0 so it stays inside the now-empty text.
                BaseInputConnection.removeComposingSpans(editable)
                editable.clear()
                Selection.setSelection(editable, 0)
                view.clearFocus()
                if (state.value === view) {
                    state.value = null
                }
            }
            2 -> {
                val view = ImeAnchorView(value as Context)
                state.value = view
                return view
            }
            3 -> {
                val view = value as ImeAnchorView
                view.released = true
                view.showPending = false
                view.removeCallbacks(view.showRunnable)
                // Clearing showPending and removing the queued show runnable keep a scheduled show
                // from running after release.
                view.generation++
                view.textListener = InputCallbacks(27)
                view.keyListener = InputCallbacks(28)
                val inputMethodManager = view.context.getSystemService(InputMethodManager::class.java)!!
                // Fall back to the last known token once the view is detached from its window.
                inputMethodManager.hideSoftInputFromWindow(view.windowToken ?: view.lastWindowToken, 0)
                // The saved token is dropped after use so the released view holds no window
                // reference.
                view.lastWindowToken = null
                view.clearFocus()
                if (state.value === view) {
                    state.value = null
                }
            }
            4 -> state.value = value as Boolean
            5 -> state.value = value as IntSize
            // Cases 6, 10 and 11 expect the state to hold an Offset handler and call it instead of
            // replacing the state.
            6 -> (state.value as (Offset) -> Unit)(value as Offset)
            7 -> state.value = value as ViewportState
            // Keeps only the low 32 bits of the packed size, i.e. its height.
            8 -> state.value = (value as IntSize).height
            9 -> state.value = value as Pair<*, *>
            10 -> (state.value as (Offset) -> Unit)(value as Offset)
            11 -> (state.value as (Offset) -> Unit)(value as Offset)
            // Cases 12 and 13 call the same two-argument handler and differ only in the Boolean
            // passed: false here, true in 13.
            12 -> (state.value as (Offset, Boolean) -> Unit)(value as Offset, false)
            13 -> (state.value as (Offset, Boolean) -> Unit)(value as Offset, true)
            // Stores where the layout's local origin lies in root coordinates.
            14 -> state.value = (value as LayoutCoordinates).localToRoot(Offset.Zero)
            15 -> {
                val view = value as WebView
                view.stopLoading()
                view.destroy()
                if (state.value === view) {
                    state.value = null
                }
            }
            // Keeps up to six digits, so "12-34 567" becomes "123456"; isDigit also accepts
            // non-ASCII Unicode digits, unlike the '0'..'9' range of the default case.
            16 -> state.value = (value as String).filter { it.isDigit() }.take(6)
            // Allows digits, spaces, plus and minus, capped at 20 characters; "+1 (555) 010"
            // becomes "+1 555 010".
            17 -> state.value = (value as String).filter { it.isDigit() || it == ' ' || it == '+' || it == '-' }.take(20)
            18 -> state.value = (value as String).filter { it.isDigit() }.take(6)
            // The Uri cast checks the argument's type, a non-null state throws ClassCastException,
            // and otherwise the state stays null.
            19 -> {
                value as Uri
                if (state.value != null) {
                    throw ClassCastException()
                }
                state.value = null
            }
            20 -> state.value = value as String
            21 -> (state.value as (ViewportState) -> Unit)(value as ViewportState)
            22 -> state.value = value as PanelChoice
            23 -> state.value = value as PanelChoice
            24 -> state.value = (value as LayoutCoordinates).localToRoot(Offset.Zero)
            25 -> {
                val coordinates = value as LayoutCoordinates
                // With clipBounds true, the bounds in root coordinates are clipped by the layout's
                // ancestors.
                state.value = coordinates.findRootCoordinates().localBoundingBoxOf(coordinates, true)
            }
            // The root locale keeps upper-casing independent of the device language; "ab12cd9"
            // becomes "AB12CD".
            26 -> state.value = (value as String).uppercase(Locale.ROOT).take(6)
            27 -> state.value = value as PanelChoice
            28 -> (state.value as (String) -> Unit)(value as String)
            else -> state.value = (value as String).filter { it in '0'..'9' }.take(6)
        }
        return Unit
    }
}
