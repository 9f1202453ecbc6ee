/*
 * Mutable state for one signaling negotiation with a paired host: client, peer session, attempt id
 * and flags, with closed and operationJob volatile for reads across threads.
 */
package app.evlabex

import app.account.PublicSignalSession
import com.obdavan.remote.controller.trust.PairedHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * As a data class, equals and hashCode include the var fields, and copy shares the same sendMutex.
 */
internal data class Negotiation(
    @JvmField val client: PublicSignalClient,
    @JvmField val peer: PublicSignalSession,
    @JvmField val host: PairedHost,
    @JvmField val connectionAttemptId: String,
    @JvmField
    var offered: Boolean = false,

    @Volatile
    @JvmField
    var closed: Boolean = false,
    @Volatile
    @JvmField
    var operationJob: Job?,
    @JvmField
    var halfTrickleAnswerSdp: String? = null,
    @JvmField
    var receivingIce: Boolean = false,
    @JvmField val diagnostics: ThrottledSpanRunner?,
    internal val sendMutex: Mutex = Mutex()
)
