package app.session

import kotlinx.coroutines.Deferred

/** Awaits [source]; kind 1 yields Unit, every other kind yields the awaited value. */
class ActionJob(
    private val source: Deferred<*>,
    private val kind: Int,
) {
    suspend fun run(): Any? {
        // await rethrows if the source failed or was cancelled.
        val value = source.await()
        return if (kind == 1) Unit else value
    }
}
