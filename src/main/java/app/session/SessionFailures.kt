package app.session

import kotlinx.coroutines.CancellationException

/** Rethrows a cancellation, so that a catch-all around teardown work never swallows it. */
internal fun Throwable.rethrowOnCancellation() {
    if (this is CancellationException) throw this
}
