/*
 * Routes several unrelated callbacks through one two-argument function: the kind fixed at
 * construction picks the branch of invoke and decides how payload, p1 and p2 are cast. Branches
 * tap a connection shortcut, launch a telemetry flush, post a delayed runnable, copy text to the
 * clipboard, or push a network snapshot into a producer channel. Any other kind runs stateband to
 * check that a flow emission comes from the collecting coroutine. Nothing is kept between calls.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.remote.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.view.View
import app.net.transportName
import app.remote.dialog.showUpdateCheckDialog
import app.remote.feedback.FeedbackTarget
import app.remote.network.NetworkStatus
import app.remote.telemetry.TelemetryClient
import app.session.TelemetryReporter
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch

class ActionHandler(private val kind: Int, private val payload: Any?) :
    (Any?, Any?) -> Any? {

    /**
     * marker is dropped, so both constructors build the same handler.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(marker: Int, kind: Int, payload: Any?) : this(kind, payload)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> {
            val phase = payload as MagicButtonState
            val ctx = p1 as ConnectionState
            val idx = p2 as Long
            // payload must be both a MagicButtonState and a Shortcut, or one of the casts throws
            // ClassCastException.
            ctx.tap(idx, (phase as Shortcut).action)
        }

        1 -> {
            val coords = payload as TelemetryReporter
            val words = p1 as String
            val inputs = p2 as String
            // Only well-formed tokens with a body of at most 4 KiB are sent.
            if (TelemetryClient.tokenPattern.matches(words)) {
                // Bytes are counted in UTF-8, not characters: 2,049 two-byte characters make 4,098
                // bytes, so the flush is skipped.
                if (inputs.toByteArray(Charsets.UTF_8).size <= 4_096) {
                    // The flush runs in the reporter's scope, so invoke returns Unit without
                    // waiting for it.
                    coords.scope.launch { coords.flushSession(words, inputs) }
                }
            }
            Unit
        }

        2 -> {
            (payload as View).postDelayed(p1 as Runnable, p2 as Long)
            Unit
        }

        // Kinds 3, 4 and 7 were the Compose restart lambdas of ResultsScreen, ShowTextPairs and
        // showUpdateCheckDialog (compiler output).

        5 -> {
            val context = payload as Context
            val target = p1 as FeedbackTarget
            val text = p2 as String
            // Returns true only when the clipboard exists and the clip was set; a RuntimeException
            // leaves it false.
            var copied = false
            try {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(displayText(target.label, context), text))
                    copied = true
                }
            } catch (e: RuntimeException) {
            }
            copied
        }

        6 -> {
            @Suppress("UNCHECKED_CAST")
            val mirror = payload as ProducerScope<NetworkStatus>
            val net = p1 as Network?
            val caps = p2 as NetworkCapabilities?
            val isOnline = net != null && caps != null
            val network = net?.toString()
            val transport = caps.transportName()
            // A network with INTERNET but not VALIDATED gives isOnline true and internet false. A
            // null net or caps makes isOnline false, and a null caps also makes internet false.
            val internet =
                caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
            // trySend never suspends, so if the channel is full or closed this snapshot is
            // dropped.
            mirror.trySend(NetworkStatus(network, isOnline, internet, transport))
            Unit
        }


        // Counts context elements of an emission and checks it comes from the collecting coroutine.
        else ->
            stateband(p1 as Int, p2 as Element, (payload as SafeCollector<*>).collectContext)
    }

    /**
     * Works as one fold step: a matching element adds one to i. A mismatched non-Job element
     * yields Int.MIN_VALUE, which stays negative as later steps add one.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun stateband(i: Int, p: Element, c: CoroutineContext): Any {
        val key = p.key
        val p1 = c[key]
        return if (key === Job) {
            val p0 = p as Job
            val c0 = p1 as Job?
            var result: Job? = null
            // Climbs from the emitting Job through ScopeCoroutine parents until it reaches the
            // collector's Job or a non-scope Job. Ending anywhere else throws
            // IllegalStateException.
            var pol: Job? = p0
            loop@ while (true) {
                when {
                    pol === c0 || pol !is ScopeCoroutine<*> -> break@loop
                    else -> pol = pol.parent
                }
            }
            result = pol
            if (result !== c0) {
                error("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $result, expected child of $c0.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
            }
            // A collector without a Job passes the check but adds nothing to the count.
            if (c0 != null) i + 1 else i
        } else {
            if (p !== p1) {
                Int.MIN_VALUE
            } else {
                i + 1
            }
        }
    }
}
