package app.remote.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Suspends on [deferred] and yields its result; both kinds behave alike. */
internal class FlowCollectAction(
  private val deferred: Deferred<Any?>,
  private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
  /**
   * scope is ignored, and the result is whatever deferred.await() yields.
   */
  override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
    0 -> deferred.await()
    else -> deferred.await()
  }
}
