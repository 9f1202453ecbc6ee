/*
 * Wraps System.currentTimeMillis in a reusable function object of type () -> Long.
 */
package app.remote.ui

class CurrentTimeFunction : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
    companion object {
        @JvmField val currentTimeMillisRef = CurrentTimeFunction()
    }
}
