/*
 * Supplies wall-clock epoch milliseconds as a function, serving as the acknowledgement store's
 * clock.
 */
package app.privacy

object CurrentTimeMillisReference : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
