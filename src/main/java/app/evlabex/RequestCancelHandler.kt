/*
 * Links coroutine cancellation with a blocking HttpURLConnection request through a shared
 * AtomicReference. delegate is cast unchecked: a Job for kind 0, a CancellableContinuation for any
 * other kind. Both branches return Unit.
 */
package app.evlabex

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

/** kind 0：请求取消时断开已打开的连接；kind 1：记录新建连接，若协程已不再活跃则立即断开。 */
internal class RequestCancelHandler(private val kind: Int, @JvmField val connectionRef: AtomicReference<HttpURLConnection>, @JvmField val delegate: Any) : (Any?) -> Any {
    override fun invoke(argument: Any?): Any {
        when (kind) {
            0 -> {
                // runCatching swallows disconnect failures so the job is still cancelled.
                runCatching {
                    // If no connection has been recorded yet the reference is null and nothing is
                    // disconnected.
                    connectionRef.get()?.disconnect()
                }
                (delegate as Job).cancel(null)
                return Unit
            }
            else -> {
                val connection = argument as HttpURLConnection
                // Stored before the isActive check, so a later kind-0 call on the same reference
                // can find and disconnect it.
                connectionRef.set(connection)
                if (!(delegate as CancellableContinuation<*>).isActive) {
                    connection.disconnect()
                    // Throwing stops the caller from using a connection opened after cancellation.
                    throw CancellationException("public-signal-request-cancelled")
                }
                return Unit
            }
        }
    }
}
