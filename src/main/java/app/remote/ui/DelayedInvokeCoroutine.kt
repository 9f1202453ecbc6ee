/*
 * Adapts a suspending block to a callable object that just runs it.
 */
package app.remote.ui

class DelayedInvokeCoroutine(
    private val block: suspend () -> Any?
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return block()
    }
}
