package app.remote.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Suspends on [deferred] and yields its result; both kinds behave alike. */
internal class FlowCollectAction(
  private val deferred: Deferred,
  private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
  /**
   * scope is ignored, and the result is whatever deferred.c() yields.
   */
  override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
    0 -> deferred.c()
    else -> deferred.c()
  }
}
