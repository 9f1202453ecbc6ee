/*
 * Presents a shortcut as a ConnectionState with no session, deferreds or sequence. Only
 * getPayload, which returns permit, and getHost, which returns binding, carry data.
 */
package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

internal data class Shortcut(
    val action: String,
    val binding: String,
    val permit: Any?,
    val suggestion: MagicButtonSnapshot?,
) : ConnectionState {
    override fun getSessionInfo(): RemoteInputTarget? = null
    override fun getPublicPoint(): CompletableDeferred<*>? = null
    override fun getPublicValue(): CompletableDeferred<*>? = null
    override fun getSequence(): AtomicInteger? = null

    override fun getPayload(): Any? = permit

    override fun getHost(): String = binding
}
