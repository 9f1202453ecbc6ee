/*
 * Both tickers return endless suspend loops that write the current wall-clock time in milliseconds
 * into a state, every 500 ms or every 15 s.
 */
package app.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun fastNowTicker(nowState: MutableLongState): (suspend CoroutineScope.() -> Unit) =
    {
        while (true) {
            nowState.longValue = System.currentTimeMillis()
            // The loop ends only when its coroutine is cancelled, which delay observes.
            delay(500L)
        }
    }

@Composable
fun slowNowTicker(nowState: MutableLongState): (suspend CoroutineScope.() -> Unit) =
    {
        while (true) {
            nowState.longValue = System.currentTimeMillis()
            delay(15000L)
        }
    }
