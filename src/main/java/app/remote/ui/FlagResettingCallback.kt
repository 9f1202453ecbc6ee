/*
 * Clears a Boolean flag, then forwards the argument to next. Type 0 writes false directly and
 * expects a PurchaseAttempt; other types go through setPageVisible and expect a String.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import app.commerce.PurchaseAttempt

internal class FlagResettingCallback(
    private val type: Int,
    private val next: (Any) -> Unit,
    private val flag: MutableState<Boolean>,
) : (Any) -> Unit {

    override fun invoke(arg: Any) {
        when (type) {
            0 -> {
                flag.value = false
                next(arg as PurchaseAttempt)
            }
            else -> {
                setPageVisible(flag, false)
                next(arg as String)
            }
        }
    }
}
