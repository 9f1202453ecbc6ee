/*
 * Wraps SystemClock.elapsedRealtime, milliseconds since boot, as a zero-argument function object
 * with reflection metadata, shared through the single ELAPSED_REALTIME instance.
 */
package app.remote.ui

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [SystemClock.elapsedRealtime].
 */
internal class ElapsedRealtimeFunction(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(
        arity,
        owner,
        name,
        signature,
        flags,
    ),
    Function0<Any?> {
    companion object {
        val ELAPSED_REALTIME =
            ElapsedRealtimeFunction(
                arity = 0,
                owner = SystemClock::class.java,
                name = "elapsedRealtime",
                signature = "elapsedRealtime()J",
                flags = 0,
            )
    }

    override fun invoke() = SystemClock.elapsedRealtime()
}
