package app.remote.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.session.MediaSessionView
import app.session.ReceiverPerfVerdict
import kotlinx.coroutines.CoroutineScope

// Small suspend lambdas whose Java compiler output (StringSuspendLambda, SuspendLambda,
// ScopedSuspendFunction, MultiTaskCoroutine) stays out of the build. None of them suspends.

/** Answers the captured text (StringSuspendLambda, every kind). */
internal fun constantText(text: String): suspend () -> String = { text }

/** SuspendLambda kinds 0 and 1: answer a blank string. */
internal val blankText: suspend () -> String = { "" }

/** SuspendLambda kinds 2 and 3: do nothing. */
internal val noSuspendWork: suspend () -> Unit = {}

/** SuspendLambda kind 4: the public input-method state never falls back to LAN. */
internal val lanFallbackRefused: suspend () -> Unit = {
    throw IllegalStateException("\u516c\u7f51\u8f93\u5165\u6cd5\u72b6\u6001\u4e0d\u80fd\u56de\u9000\u5230 LAN")
}

/**
 * ScopedSuspendFunction kind 0: a verdict handler that ignores the verdict. (Kinds 1 to 3 were
 * the no-op defaults of foundation's draggable and detectTapGestures; the library keeps its own.)
 */
internal val ignorePerfVerdict: suspend ReceiverPerfVerdict.(MediaSessionView) -> Unit = {}

/** MultiTaskCoroutine kind 0: runs the refresh once. */
internal fun refreshEffect(refresh: RefreshSubscriptionsRef): suspend CoroutineScope.() -> Unit = { refresh() }

/**
 * MultiTaskCoroutine kind 1, run with withContext: decodeByteArray returns null when the bytes do
 * not decode as an image, and an empty array is one such case.
 */
internal fun decodeImage(bytes: ByteArray): suspend CoroutineScope.() -> Bitmap? =
    { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
