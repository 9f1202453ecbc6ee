/*
 * Sends a possibly null signal envelope through the negotiation's client when invoked.
 */
package app.evlabex

import app.account.PublicSignalEnvelope

/** 通过协商所属的信令客户端发送信封；kind 0 在信封为空时不发送。 */
internal class AcceptCoroutine(
    private val kind: Int,
    internal val negotiation: Negotiation,
    @JvmField
    internal val envelope: PublicSignalEnvelope?
) {
    internal suspend fun invoke() {
        // Any kind other than 0 uses !!, so a null envelope there throws NullPointerException.
        when (kind) {
            0 -> envelope?.let { negotiation.client.sendSignal(it) }
            else -> negotiation.client.sendSignal(envelope!!)
        }
    }
}
