/*
 * Makes a coroutine scope AutoCloseable: close cancels the context's Job and does nothing when
 * there is none.
 */
package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/** A simple auto-closeable coroutine scope. */
public class CloseableCoroutineScope(override val coroutineContext: CoroutineContext) :
    AutoCloseable, CoroutineScope {

    override fun close() {
        coroutineContext[Job]?.cancel()
    }
}
