/*
 * Runs the stored block by variant: 0 and 1 call it as a suspend lambda, and any other value waits
 * 16 ms and passes the current nanoTime.
 */
package app.session

import kotlinx.coroutines.delay

class DelayedBlockCoroutine(private val block: Any, private val variant: Int) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): Any? {
        when (variant) {
            0, 1 -> return (block as suspend () -> Any?)()
            else -> {
                delay(16L)
                val frameTimeNanos = System.nanoTime()
                return (block as (Long) -> Any?).invoke(frameTimeNanos)
            }
        }
    }
}
