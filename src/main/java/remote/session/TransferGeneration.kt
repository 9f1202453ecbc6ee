package remote.session

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The connection generation a file transfer was started under, carried in its coroutine context so
 * that requestPublicTransfer refuses it once that connection has ended.
 */
class TransferGeneration(val generation: Int) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TransferGeneration>
}
