package app.signing

import crypto.SigningBuffer
import app.keys.KeyPair2
import app.keys.PublicKey2
import app.keys.WrappedParams
import app.session.BizMessage
import app.session.DesktopSoundCodec
import app.session.EncodedPayload
import app.session.HelloParser
import app.session.JitterBuffer
import app.session.LostPayload
import app.session.PlanTier
import app.session.SilentPayload
import app.session.SupportStatus
import app.support.MultiLambda
import app.support.MathUtils
import app.util.KeyNames
import app.matrix.BitGrid
import app.errors.ReadFailure
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.CryptoServicePurpose
import org.bouncycastle.crypto.Signer
import org.bouncycastle.crypto.o_2
import java.util.ArrayList

private const val AUDIO_FRAME_SAMPLES = 1920

/**
 * Shared holder used in several roles: Ed25519 signer, grid bit reader,
 * change tracker and audio jitter buffer front end. The meaning of the
 * fields depends on the role the instance was set up for.
 */
class SignatureEngine() : Signer {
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
            else -> engine = SigningBuffer(0.toByte(), 4)
        }
    }

    override fun init(signing: Boolean, params: CipherParameters?) {
        forSigning = signing
        var p: Any? = params

        // Unwrapping happens before the casts, which need the inner parameters.
        if (p is WrappedParams) {
            p = p.parameters
        }

        // Each init keeps one key and clears the other, so verifying after init(true) throws, and
        // signing after init(false) throws too.
        if (signing) {
            keys = p as KeyPair2?
            pending = null
        } else {
            keys = null
            pending = p as PublicKey2?
        }

        if (p is CryptoServicePurpose) {
            throw IllegalArgumentException("params should not be CryptoServicePurpose")
        } else {
            o_2.a()
        }

        (engine as SigningBuffer).reset()
    }

    override fun update(b: Byte) {
        (engine as SigningBuffer).write(b)
    }

    override fun update(bs: ByteArray, off: Int, len: Int) {
        (engine as SigningBuffer).write(bs, off, len)
    }

    override fun verifySignature(bs: ByteArray): Boolean {
        if (!forSigning) {
            val d = pending as PublicKey2?
            if (d != null) {
                return (engine as SigningBuffer).verify(d, bs)
            }
        }
        throw IllegalStateException("Ed25519Signer not initialised for verification")
    }

    override fun generateSignature(): ByteArray {
        if (forSigning) {
            val c = keys as KeyPair2?
            if (c != null) {
                return (engine as SigningBuffer).sign(c)
            }
        }
        throw IllegalStateException("Ed25519Signer not initialised for signature generation.")
    }

    override fun reset() {
        (engine as SigningBuffer).reset()
    }

    /** Shifts the grid bit at (i, j) into [bits]; reads transposed when [forSigning] is set. */
    fun copyBit(i: Int, j: Int, bits: Int): Int {
        val grid = engine as BitGrid
        // Example: bits 0b101 with the cell set gives 0b1011, and with it clear gives 0b1010.
        return if (if (forSigning) grid.isSet(j, i) else grid.isSet(i, j)) (bits shl 1) or 1 else bits shl 1
    }

    @Synchronized
    fun hasData(): Boolean {
        val b = engine as JitterBuffer
        // True while active, even if the queue is empty.
        return b.active || b.packets.size > 0
    }

    /** Returns per-slot changes (1 = became positive, 2 = became non-positive, 0 = unchanged) once after each update. */
    @Synchronized
    fun getDiffs(): IntArray? {
        if (forSigning) {
            (engine as LongArray).forEachIndexed { index, l ->
                val z = l > 0L
                val c = keys as BooleanArray
                if (z != c[index]) {
                    (pending as IntArray)[index] = if (z) 1 else 2
                } else {
                    (pending as IntArray)[index] = 0
                }
                // The new state becomes the baseline for the next comparison.
                c[index] = z
            }
            // Clearing the flag makes later calls return null until it is set again. The clone
            // keeps callers from changing the stored diffs.
            forSigning = false
            return (pending as IntArray).clone()
        } else {
            return null
        }
    }

    fun resolveFlag(): Boolean? =
        if ((engine as SupportStatus) != SupportStatus.UNSUPPORTED && (keys as Boolean?) == null && (pending as Boolean?) != forSigning) forSigning.also {
            keys = it
        } else null

    @Synchronized
    fun decodeTable(): ShortArray {
        val l_ = (engine as JitterBuffer).poll()

        val result: ShortArray? = when (l_) {
            is EncodedPayload -> runCatching {
                (keys as MultiLambda).invoke(l_.data) as ShortArray?
            }.getOrNull()
            LostPayload -> runCatching {
                (keys as MultiLambda).invoke(null) as ShortArray?
            }.getOrNull()
            SilentPayload -> return ShortArray(AUDIO_FRAME_SAMPLES)
        }
        // A null result, a decoder exception or a wrong length all give 1920 zero samples.
        return if (result != null && result.size == AUDIO_FRAME_SAMPLES) result else ShortArray(
            AUDIO_FRAME_SAMPLES
        )
    }

    @Throws(ReadFailure::class)
    fun readFormatInfo(): FormatInfo {
        (pending as FormatInfo?)?.let { return it }
        var rightBits = 0
        var leftBits = 0
        for (i in 0 until 6) leftBits = copyBit(i, 8, leftBits)
        // Each copyBit shifts earlier bits up, so the first cell read ends up in the highest
        // position.
        var topLeftBits = copyBit(8, 7, copyBit(8, 8, copyBit(7, 8, leftBits)))
        for (j in 5 downTo 0) topLeftBits = copyBit(8, j, topLeftBits)
        val dimension = (engine as BitGrid).size
        val end = dimension - 7
        // 7 bits from row 8 (right to left), then 8 from column 8, 15 bits in all. The left side
        // also collects 6 + 3 + 6 = 15.
        for (j in dimension - 1 downTo end) rightBits = copyBit(8, j, rightBits)
        for (i in dimension - 8 until dimension) rightBits = copyBit(i, 8, rightBits)
        var info = FormatInfo.decode(topLeftBits, rightBits)
        // If neither word decodes, both are XORed with 0x5412 and decoded once more. A null result
        // is stored too, so a failed read is retried on the next call.
        if (info == null) info = FormatInfo.decode(topLeftBits xor 0x5412, rightBits xor 0x5412)
        pending = info
        if (info == null) throw ReadFailure.create()
        return info
    }

    @Throws(ReadFailure::class)
    fun readVersionInfo(): VersionInfo {
        (keys as VersionInfo?)?.let { return it }
        val dimension = (engine as BitGrid).size
        // Example: dimension 41 gives 6, which is returned without reading any cells and without
        // caching.
        val provisional = (dimension - 17) / 4
        if (provisional <= 6) {
            return VersionInfo.forNumber(provisional)
        }
        val end = dimension - 11
        var bottomLeftBits = 0
        // Reads a 6 by 3 block, 18 bits: columns 5 down to 0, rows dimension-9 down to
        // dimension-11.
        for (j in 5 downTo 0) for (i in dimension - 9 downTo end) bottomLeftBits = copyBit(i, j, bottomLeftBits)
        val version = VersionInfo.decode(bottomLeftBits)
        // A decoded number is kept only if number * 4 + 17 equals the dimension, e.g. 7 for 45.
        // Otherwise the other block is tried.
        if (version != null && version.number * 4 + 17 == dimension) {
            keys = version
            return version
        }
        var topRightBits = 0
        for (i in 5 downTo 0) for (j in dimension - 9 downTo end) topRightBits = copyBit(i, j, topRightBits)
        val otherVersion = VersionInfo.decode(topRightBits)
        if (otherVersion == null || otherVersion.number * 4 + 17 != dimension) {
            throw ReadFailure.create()
        }
        keys = otherVersion
        return otherVersion
    }

    fun applyMaskPattern() {
        if ((pending as FormatInfo?) != null) {
            val mask = KeyNames.ordinals(8)[(pending as FormatInfo).dataMask]
            val grid = engine as BitGrid
            val dimension = grid.size

            for (i2 in 0 until dimension) {
                for (i3 in 0 until dimension) {
                    if (MaskRule.isMasked(mask, i2, i3)) grid.flip(i3, i2)
                }
            }
        }
    }

    @Synchronized
    fun handleData(z: Boolean, bs: ByteArray): Boolean {
        if (!forSigning) {
            // Until a packet matches, only non-z packets are checked. The matching packet switches
            // the mode but is not queued.
            return if (!z && DesktopSoundCodec.matches(bs)) {
                forSigning = true
                true
            } else {
                false
            }
        }

        if (!z) {
            val t_ = HelloParser.parse(bs) ?: return false
            val d = pending as BizMessage
            val companion = BizMessage.Companion
            d.latency = PlanTier.blend(companion, d.latency, t_.latency)
            val jitter = t_.jitter
            // A jitter of zero or less leaves the jitter estimate unchanged.
            if (jitter > 0) d.jitter = PlanTier.blend(companion, d.jitter, jitter)
            (engine as JitterBuffer).targetDepth = MathUtils.clamp((pending as BizMessage).targetDepth(), 0, 8)
            return true
        }

        // A packet that fails to parse is dropped and reported as false.
        val packet = runCatching { DesktopSoundCodec.parse(bs) }.getOrNull() ?: return false
        (engine as JitterBuffer).offer(packet)
        return true
    }

    @Synchronized
    fun setThreshold(d: Double) {
        val d1 = pending as BizMessage
        d1.threshold = PlanTier.blend(BizMessage.Companion, d1.threshold, d)
        (engine as JitterBuffer).targetDepth = MathUtils.clamp((pending as BizMessage).targetDepth(), 0, 8)
    }
}
