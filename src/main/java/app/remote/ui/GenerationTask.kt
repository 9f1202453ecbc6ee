/*
 * Handles callbacks tied to one transport generation, picking its work by mode: 0 takes a
 * TransportEvent, 1 a SyncUpdate, and any other value a host id String. Mode 0 logs every event
 * but changes the relay gate only while model.transportGeneration still equals the captured
 * generation. The other two modes hand their input, with that generation, to a coroutine in the
 * view model's scope.
 */
package app.remote.ui

import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.launch
import relay.RelayGate
import sync.SyncUpdate
import transport.TransportEvent

internal class GenerationTask(
    private val model: ControllerViewModel,
    private val generation: Long,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // A p1 of another type fails this cast with ClassCastException; the same holds for
                // the casts in the other modes.
                val event = p1 as TransportEvent
                model.transportEventLog.record(event)
                if (model.transportGeneration == generation) {
                    val gate = model.relayGate
                    if (event in RelayGate.FALLBACK_EVENTS) {
                        gate.fallbackActive = true
                        gate.directActive = false
                    }
                }
                // The labelled run lets a successful admission leave with return@admit, skipping
                // the fallback lines at its end. A null host id falls straight through to them.
                run admit@{
                    if (model.transportGeneration == generation && event == TransportEvent.BROKER_MEDIA) {
                        val gate = model.relayGate
                        val hostId = model.uiState.value.activeHostId ?: model.uiState.value.selectedHostId
                        if (hostId != null) {
                            val limiter = gate.hostLimiter
                            // Admits the host unless it is already tracked or 64 hosts are; otherwise falls back.
                            synchronized(limiter) {
                                val now = limiter.clock()
                                // Entries matched by ExpiredHostFilter for this clock reading are
                                // removed under the same lock before the check, so removed hosts
                                // no longer count toward the 64.
                                limiter.admittedHosts.entries.removeAll(ExpiredHostFilter(limiter, now, 4))
                                if (!limiter.admittedHosts.containsKey(hostId) && limiter.admittedHosts.size < 64) {
                                    // Stores the admission time read from limiter.clock(). A
                                    // second BROKER_MEDIA for the same host while its entry
                                    // remains therefore switches the gate to fallback.
                                    limiter.admittedHosts[hostId] = now
                                    return@admit
                                }
                            }
                        }
                        gate.fallbackActive = true
                        gate.directActive = false
                    }
                }
            }
            1 -> {
                val update = p1 as SyncUpdate
                model.viewModelScope.launch {
                    model.seedTransferRequests(generation, update)
                }
            }
            else -> {
                val hostId = p1 as String
                model.viewModelScope.launch {
                    model.clearTransferRequests(generation, hostId)
                }
            }
        }
    }
}
