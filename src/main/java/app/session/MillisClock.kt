/*
 * Supplies wall-clock milliseconds as a plain () -> Long function object.
 */
package app.session

internal object MillisClock : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
