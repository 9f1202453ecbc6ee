/*
 * Holds three untyped fields whose runtime types decide which methods work. As a change tracker,
 * engine holds a LongArray of counts, keys the last positive state per slot as a BooleanArray,
 * pending the IntArray result, and forSigning marks an unread update. As an audio front end,
 * engine is a JitterBuffer, keys a MultiLambda decoder and pending a BizMessage of delay
 * statistics. handleData waits for a hello packet, then feeds sync statistics or media packets in,
 * and decodeTable pulls one frame per call. Every method except resolveFlag is synchronized on the
 * instance.
 */
package app.signing

import app.session.BizMessage
import app.session.EncodedPayload
import app.session.GestureController
import app.session.HelloParser
import app.session.JitterBuffer
import app.session.LostPayload
import app.account.PlanTier
import app.session.SilentPayload
import app.session.RemoteCursorSupport
import app.support.MultiLambda
import app.support.MathUtils
import java.util.ArrayList

/**
 * decodeTable always returns exactly this many samples, using zeros for silent, failed or
 * wrong-sized frames.
 */
private const val AUDIO_FRAME_SAMPLES = 1920

/**
 * Shared holder used in several roles (its Ed25519 signer and QR grid reader copies are gone):
 * change tracker and audio jitter buffer front end. The meaning of the
 * fields depends on the role the instance was set up for.
 */
class SignatureEngine() {
    @JvmField
    var engine: Any? = null

    @JvmField
    var keys: Any? = null

    @JvmField
    var pending: Any? = null

    @JvmField
    var forSigning = false

    constructor(mode: Int, flag: Boolean) : this() {
        when (mode) {
            5 -> {
                engine = Any()
                keys = ArrayList<Any?>()
                pending = ArrayList<Any?>()
                forSigning = true
            }
        }
    }

    @Synchronized
    fun hasData(): Boolean {
        val b = engine as JitterBuffer
        // True while the buffer is active or still holds at least one entry.
        return b.active || b.entries.size > 0
    }

    /** Returns per-slot changes (1 = became positive, 2 = became non-positive, 0 = unchanged) once after each update. */
    @Synchronized
    fun getDiffs(): IntArray? {
        // The diff is computed once per update and the flag cleared, so a second call before the
        // next update returns null.
        if (forSigning) {
            (engine as LongArray).forEachIndexed { index, l ->
                val z = l > 0L
                val c = keys as BooleanArray
                // Example: a previous state of false and a count of 3 gives 1, while a previous
                // state of true and a count of 0 gives 2.
                if (z != c[index]) {
                    (pending as IntArray)[index] = if (z) 1 else 2
                } else {
                    (pending as IntArray)[index] = 0
                }
                c[index] = z
            }
            forSigning = false
            // The clone keeps callers from holding the array that the next call overwrites.
            return (pending as IntArray).clone()
        } else {
            return null
        }
    }

    /**
     * Stores and returns forSigning only while keys is still null, so later calls return null.
     */
    fun resolveFlag(): Boolean? =
        if ((engine as RemoteCursorSupport) != RemoteCursorSupport.UNSUPPORTED && (keys as Boolean?) == null && (pending as Boolean?) != forSigning) forSigning.also {
            keys = it
        } else null

    @Synchronized
    fun decodeTable(): ShortArray {
        val l_ = (engine as JitterBuffer).poll()

        val result: ShortArray? = when (l_) {
            is EncodedPayload -> runCatching {
                (keys as MultiLambda).invoke(l_.bytes) as ShortArray?
            }.getOrNull()
            LostPayload -> runCatching {
                (keys as MultiLambda).invoke(null) as ShortArray?
            }.getOrNull()
            // Silence returns directly, skipping the size check below.
            SilentPayload -> return ShortArray(AUDIO_FRAME_SAMPLES)
            else -> null
        }
        // A 960-sample decode, for example, is replaced by 1920 zeros.
        return if (result != null && result.size == AUDIO_FRAME_SAMPLES) result else ShortArray(
            AUDIO_FRAME_SAMPLES
        )
    }

    @Synchronized
    fun handleData(z: Boolean, bs: ByteArray): Boolean {
        // Until a hello arrives, every packet is rejected, and the hello itself is accepted
        // without being buffered.
        if (!forSigning) {
            return if (!z && GestureController.isHello(bs)) {
                forSigning = true
                true
            } else {
                false
            }
        }

        if (!z) {
            // After the hello, non-media packets are sync messages, and ones that fail to parse
            // leave the statistics unchanged.
            val t_ = HelloParser.parse(bs) ?: return false
            val d = pending as BizMessage
            val companion = BizMessage.Companion
            // The sync message's audio host delay feeds latency, its video host delay jitter (a guess from the
            // order of the two fields).
            d.latency = PlanTier.blend(companion, d.latency, t_.audioHostDelayMs)
            val jitter = t_.videoHostDelayMs
            // A zero or negative video delay leaves jitter untouched.
            if (jitter > 0) d.jitter = PlanTier.blend(companion, d.jitter, jitter)
            (engine as JitterBuffer).depth = MathUtils.clamp((pending as BizMessage).targetDepth(), 0, 8)
            return true
        }

        // Media packets that throw or parse to null are dropped with false.
        val packet = runCatching { GestureController.parse(bs) }.getOrNull() ?: return false
        (engine as JitterBuffer).offer(packet)
        return true
    }

    @Synchronized
    fun setThreshold(d: Double) {
        val d1 = pending as BizMessage
        // Uses the same depth recomputation as sync messages.
        d1.threshold = PlanTier.blend(BizMessage.Companion, d1.threshold, d)
        (engine as JitterBuffer).depth = MathUtils.clamp((pending as BizMessage).targetDepth(), 0, 8)
    }
}
