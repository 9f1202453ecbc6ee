/*
 * Coroutine body acting on a Compose boolean flag; the secondary constructor used fixes the mode.
 * Mode 0 sets the flag for a positive count and otherwise fires the callback only if the flag is
 * set, leaving it unchanged. Mode 1 waits, fires the callback, then clears the flag.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class FlagToggleCoroutine private constructor(
    private val mode: Int,
    private val mValue: Int,
    private val onTrigger: () -> Unit,
    private val mState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /** Marks [mState] while [mValue] is positive; otherwise fires [onTrigger] if the flag was set. */
    constructor(mValue: Int, onTrigger: () -> Unit, mState: MutableState<Boolean>) :
        this(0, mValue, onTrigger, mState)

    /** Waits briefly, fires [onTrigger] and clears [mState]. */
    constructor(onTrigger: () -> Unit, mState: MutableState<Boolean>) :
        this(1, 0, onTrigger, mState)

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                if (mValue > 0) {
                    mState.value = true
                } else if (mState.value) {
                    onTrigger()
                }
            }
            else -> {
                delay(120L)
                onTrigger()
                // Cleared only after the callback, so the callback still sees the flag as true.
                mState.value = false
            }
        }
    }
}
