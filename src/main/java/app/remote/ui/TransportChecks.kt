package app.remote.ui

import app.session.KernelRtcState
import app.session.Permit

/**
 * The readiness checks that power, preview and terminal requests run over each KernelRtcState
 * (their Java compiler output is TransportCheckCoroutine). A reported error wins over everything
 * else: the check throws instead of returning false, even when the generation matches. Otherwise
 * it is true only when the generation equals the binding's and both the transport and control
 * flags are set; a stale generation yields false.
 */
internal fun powerTransportCheck(transport: Permit): suspend (KernelRtcState) -> Boolean =
    { rtc -> transportReady(rtc, transport, "power-transport-failed") }

internal fun previewTransportCheck(transport: Permit): suspend (KernelRtcState) -> Boolean =
    { rtc -> transportReady(rtc, transport, "preview-transport-failed") }

internal fun terminalTransportCheck(transport: Permit): suspend (KernelRtcState) -> Boolean =
    { rtc -> transportReady(rtc, transport, "terminal-transport-failed") }

private fun transportReady(rtc: KernelRtcState, transport: Permit, failure: String): Boolean {
    if (rtc.error != null) throw IllegalStateException(failure)
    return rtc.generation == transport.binding.generation && rtc.transportConnected && rtc.controlOpen
}
