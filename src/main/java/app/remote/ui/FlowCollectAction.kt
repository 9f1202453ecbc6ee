package app.remote.ui

/** Suspends on [deferred] and yields its result; both kinds behave alike. */
internal class FlowCollectAction(
  private val deferred: p5.A_2,
  private val kind: Int,
) : suspend (p5.v_2) -> Any? {
  /**
   * scope is ignored, and the result is whatever deferred.c() yields.
   */
  override suspend fun invoke(scope: p5.v_2): Any? = when (kind) {
    0 -> deferred.c()
    else -> deferred.c()
  }
}
