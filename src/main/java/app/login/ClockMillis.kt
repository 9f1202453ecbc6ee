/*
 * Supplies the current wall-clock time in epoch milliseconds as a no-argument function.
 */
package app.login

internal object ClockMillis : (() -> Long) {
    override fun invoke() = System.currentTimeMillis()
}
