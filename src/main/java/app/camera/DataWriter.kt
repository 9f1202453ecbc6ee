/*
 * Bundles many unrelated callback and stream roles into one class: the kind code fixed at
 * construction picks the role, and the single untyped target holds the object that role works on.
 * Most overrides cast target to the type they expect and delegate to it, so calling a method that
 * does not match the instance's target fails with ClassCastException. The rest is a byte encoder
 * that writes tags, lengths and nested content to an OutputStream target, or single values to a
 * Parcel target. Companion functions compute the sizes of those same encodings ahead of time.
 */
package app.camera

import android.app.Application
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.DynamicRangeProfiles
import android.net.ConnectivityManager
import android.os.Build
import android.os.Parcel
import android.util.SparseArray
import app.account.AccountSelection
import app.asn1.AppLogger
import app.asn1.DerStream
import app.asn1.DlStream
import app.asn1.Encodable
import app.base.Guards
import app.cameradevice.CameraInfoSource
import app.cameradevice.DeviceWrapper
import app.capture.ResultListener
import app.capturesession.CaptureSession
import app.capturesession.FutureResultCallback
import app.check.ArgumentChecks
import app.collections.GrowableBuffer
import app.decode.InvertedSource
import app.decode.PlanarSource
import app.dynamicrange.DefaultDynamicRanges
import app.dynamicrange.ProfilesRanges
import app.fonts.FontLoader
import app.fontstate.FixedState
import app.fontstate.LoadStateCallback
import app.imaging.FrameAnalyzer
import app.imaging.ImageFrame
import app.init.CallbackDispatch
import app.input.HandleKind
import app.keys.AgreementPrivateKey
import app.keys.AgreementPublicKey
import app.keys.UnifiedPrivateKey
import app.options.RequestOptionsBuilder
import app.push.AtomicCounterHolder
import app.result.ResultHandler
import app.login.QrDecoder
import app.sessioncompat.CaptureSessionWrapper
import app.shape.OutlineShape
import app.shape.PathOutline
import app.shape.ShapeOutline
import app.shape.ShapePath
import app.snapshot.EqualityPolicy
import app.snapshot.ObservableState
import app.snapshot.States
import app.state.StateHolder
import app.store.DataRepository
import app.tasks.CanceledListener
import app.tasks.FailureListener
import app.tasks.SuccessListener
import app.text.SelectionAdjustment
import app.text.TextRanges
import app.transform.TransformLambda
import app.ui.LayoutPosition
import app.unit.Direction
import app.unit.ScreenDensity
import app.unit.UnitType
import app.unit.UnitValue
import app.zoom.ZoomSource
import com.alibaba.sdk.android.push.CommonCallback
import java.io.OutputStream
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReadWriteLock
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.RawAgreement
import org.bouncycastle.crypto.l_2
import org.bouncycastle.crypto.o_2

open class DataWriter : SuccessListener<Any?>, FailureListener, CanceledListener, DataRepository, FrameAnalyzer,
    OutlineShape, ResultListener, CommonCallback, RawAgreement, FutureResultCallback<Any?>, ZoomSource {

    /**
     * Role selector; methods that branch on it compare it against fixed codes, and any value they
     * don't list falls to their else branch.
     */
    val kind: Int

    /**
     * Shared untyped slot. Each method casts it to its own expected type, and init replaces it
     * with the private key for kind 20.
     */
    var target: Any? = null

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * The flag is not stored, and target stays null until something assigns it.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Picks a default target from the kind: 11 gets GrowableBuffer(8), 16 a ConcurrentHashMap, 26
     * a SparseArray(10), and any other kind a CountDownLatch of count 1, so a single countDown
     * releases its waiters.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            11 -> GrowableBuffer(8)
            16 -> ConcurrentHashMap<Any, Any>()
            26 -> SparseArray<Any>(10)
            else -> CountDownLatch(1)
        }
    )

    /**
     * Only the AtomicCounterHolder is kept, as target under kind 17; onSuccess(String) and
     * onFailed forward to it.
     */
    constructor(
        k: AccountSelection,
        l: Long,
        b: AtomicCounterHolder) : this(17, b)

    /**
     * Kind 1, with the ConnectivityManager looked up from the application context as target.
     */
    constructor(application: Application) : this(
        1,
        application.applicationContext.getSystemService(ConnectivityManager::class.java)
    )

    constructor(session: CameraCaptureSession) : this(
        27,
        CaptureSessionWrapper(session, null)
    )

    /**
     * Kind 28; requireNonNull makes a null device throw NullPointerException at construction.
     */
    constructor(device: CameraDevice) : this(
        28,
        DeviceWrapper(Objects.requireNonNull(device), null)
    )

    companion object {

        // Wraps the camera's dynamic range profiles as kind 29 only on API 33 or higher when the
        // characteristic is present. Otherwise it returns DefaultDynamicRanges.INSTANCE. The SDK
        // check comes first because the DynamicRangeProfiles key exists only from API 33.
        @JvmStatic
        fun dynamicRangesOf(characteristics: CameraInfoSource): DataWriter {
            val sdk = Build.VERSION.SDK_INT
            var ranges: DataWriter? = null
            if (sdk >= 33) {
                val profiles = characteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES
                ) as DynamicRangeProfiles?
                if (profiles != null) {
                    ArgumentChecks.checkArgument(
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        sdk >= 33
                    )
                    ranges = DataWriter(29, ProfilesRanges(profiles))
                }
            }
            if (ranges == null) {
                return DefaultDynamicRanges.INSTANCE
            }
            return ranges
        }

        // number of octets needed to encode a length
        @JvmStatic
        fun lengthOctets(i: Int): Int {
            // Values below 128, negatives included, fit the one-octet short form.
            if (i < 128) {
                return 1
            }
            var rest = i
            // Long form: one header octet plus one octet per significant byte. E.g. 300 shifts to
            // 1 and then 0, giving 3, which matches the 0x82 0x01 0x2C that writeVarInt32 emits.
            var size = 2
            while (true) {
                rest = rest ushr 8
                if (rest == 0) {
                    return size
                }
                size++
            }
        }

        // Size of a length-prefixed field: the length octets, one tag octet when z is true, then i
        // content octets. E.g. i = 300 with z true gives 3 + 1 + 300 = 304, the bytes
        // writeBytesField writes for a 300-byte array.
        @JvmStatic
        fun encodedSize(i: Int, z: Boolean): Int {
            return lengthOctets(i) + (if (z) 1 else 0) + i
        }

        // number of octets needed to encode a tag number
        @JvmStatic
        fun tagOctets(i: Int): Int {
            // Tag numbers below 31 fit in the identifier octet itself.
            if (i < 31) {
                return 1
            }
            var rest = i
            // Otherwise it is one identifier octet plus one per 7-bit group. E.g. 200 shifts to 1
            // and then 0, giving 3, the count writeVarIntField writes for 200.
            var size = 2
            while (true) {
                rest = rest ushr 7
                if (rest == 0) {
                    return size
                }
                size++
            }
        }
    }

    override fun onSuccess(s1: String?) {
        System.currentTimeMillis()
        (target as AtomicCounterHolder).onSuccess(s1)
    }

    /**
     * Counts down the latch only for kind 2; other kinds ignore the result.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            2 -> (target as CountDownLatch).countDown()
            else -> {}
        }
    }

    /**
     * Kind 20 reports a fixed 32; other kinds report twice the agreement size of the RawAgreement
     * held in target.
     */
    override fun getAgreementSize(): Int {
        return when (kind) {
            20 -> 32
            else -> (target as RawAgreement).agreementSize * 2
        }
    }

    /**
     * For kind 20 the private key replaces whatever target held, and calculateAgreement casts
     * target back to that key, so init must run first.
     */
    override fun init(params: CipherParameters) {
        when (kind) {
            20 -> {
                this.target = params as AgreementPrivateKey
                // throws when the registered value is null
                o_2.e.get() as l_2
            }
            else -> {
                params as UnifiedPrivateKey
                throw NullPointerException()
            }
        }
    }

    /**
     * Kind 20 writes the secret derived from the stored private key and the peer public key into
     * bs, starting at offset i.
     */
    override fun calculateAgreement(params: CipherParameters, bs: ByteArray, i: Int) {
        when (kind) {
            20 -> {
                (target as AgreementPrivateKey).generateSecret(params as AgreementPublicKey, bs, i)
            }
            else -> {
                Guards.verify(params)
                throw NullPointerException()
            }
        }
    }

    /**
     * Treats any error as the end of the session in target. Pending work is cancelled, the state
     * machine is released, and the repository is told of the close before the session is removed
     * from its list.
     */
    override fun onError(e: Throwable) {
        val session = target as CaptureSession
        // Clears the list after cancelling, under the session lock, so a later pass finds nothing
        // left to cancel.
        synchronized(session.lock) {
            val pending = session.pendingTasks
            if (pending != null) {
                for (task in pending) {
                    task.cancel()
                }
                session.pendingTasks = null
            }
        }
        session.stateMachine.release()
        val repository = session.repository
        repository.onSessionClosed(session)
        // The removal takes the repository's own lock, which is separate from the session lock
        // released above, so this method never holds both at once.
        synchronized(repository.lock) {
            repository.sessions.remove(session)
        }
    }

    fun v() {
    }

    override fun addRequestOption(builder: RequestOptionsBuilder) {
    }

    override fun onCaptureResult(result: TotalCaptureResult) {
    }

    override fun onFailed(s: String?, s2: String?) {
        (target as AtomicCounterHolder).onFailed(s, s2)
    }

    /**
     * Applies the selection update to the StateHolder in target. It then shows a cursor handle
     * when the resulting range is collapsed and selection handles otherwise.
     */
    fun applyEvent(position: LayoutPosition, l: Long, z: Boolean, adjustment: SelectionAdjustment) {
        val holder = target as StateHolder
        holder.setHandleKind(
            if (TextRanges.isCollapsed(StateHolder.updateSelection(holder, position, l, z, false, adjustment, false))) {
                HandleKind.Cursor
            } else {
                HandleKind.Selection
            }
        )
    }

    /**
     * Keeps the reported maximum digital zoom at 1.0 or above. A missing value gives 1.0, 0.5
     * gives 1.0 and 4.0 stays 4.0, so it never falls below minZoom.
     */
    override fun maxZoom(): Float {
        val zoom = (target as CameraInfoSource).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) as Float?
        if (zoom == null) {
            return 1.0F
        }
        if (zoom < 1.0F) {
            return 1.0F
        }
        return zoom
    }

    override fun minZoom(): Float {
        return 1.0F
    }

    /**
     * Tries to decode a QR code from the frame and passes any decoded text to the ResultHandler in
     * target.
     */
    override fun analyze(frame: ImageFrame) {
        try {
            val qrBytes = QrDecoder.extractBytes(frame)
            val width = frame.width
            val height = frame.height
            // Requires positive dimensions and at least one byte per pixel; e.g. a 640 by 480
            // frame needs 307200 bytes. Otherwise the frame is skipped.
            if (width > 0 && height > 0 && qrBytes.size >= width * height) {
                val source = PlanarSource(qrBytes, width, height, width, height)
                var str = QrDecoder.decode(source)
                // A failed first pass gets one retry on an InvertedSource wrapper over the same
                // data.
                if (str == null) str = QrDecoder.decode(InvertedSource(source))
                if (str != null) {
                    (target as ResultHandler).invoke(str)
                }
            }
        } catch (e: RuntimeException) {
            // Ignore
        } finally {
            // Closing in finally releases the frame on every path, including when no code is found
            // or a RuntimeException is swallowed.
            frame.close()
        }
    }

    /**
     * Together with onFailure and the kind-2 onSuccess, this counts the latch down, so a waiting
     * thread wakes on any outcome of the task.
     */
    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun createOutline(size: Long, direction: Direction, density: ScreenDensity): ShapeOutline {
        return PathOutline(target as ShapePath)
    }

    override fun onFailure(e: Exception) {
        (target as CountDownLatch).countDown()
    }

    /**
     * The two raw writers need an OutputStream target; writeByte2 and writeFloat2 need a Parcel
     * target.
     */
    fun writeRawByte(i: Int) {
        (target as OutputStream).write(i)
    }

    fun writeRawBytes(bs: ByteArray, ph: Int, t: Int) {
        (target as OutputStream).write(bs, ph, t)
    }

    fun writeByte2(b: Byte) {
        (target as Parcel).writeByte(b)
    }

    fun writeFloat2(f1: Float) {
        (target as Parcel).writeFloat(f1)
    }

    /**
     * Writes the tag octet only when z is true, so callers can leave out the identifier for
     * untagged content.
     */
    fun writeTagIfTrue(i: Int, z: Boolean) {
        if (z) writeRawByte(i)
    }

    /**
     * Writes i as a length. Values below 128 use the short form; larger ones use the long form,
     * built backwards from the end of a 5-byte buffer. E.g. 300 sets bytes[4] = 0x2C and bytes[3]
     * = 0x01, then puts the header 0x82 at bytes[2], and 3 bytes are written.
     */
    fun writeVarInt32(i: Int) {
        if (i < 128) {
            writeRawByte(i)
            return
        }
        var index = 5
        val bytes = ByteArray(5)
        var rest = i
        while (true) {
            val next = index - 1
            bytes[next] = rest.toByte()
            rest = rest ushr 8
            if (rest == 0) {
                // index is one past next here, so subtracting 2 puts the header just before the
                // highest content byte.
                index -= 2
                // long form: high bit set plus the number of length octets
                bytes[index] = ((5 - next) or 0x80).toByte()
                writeRawBytes(bytes, index, 6 - next)
                return
            }
            index = next
        }
    }

    /**
     * Writes a type byte: 0, 1 or 2 for the three listed type values, and 0 for any other. It then
     * writes the float value unless the type matches the first listed value, so an unlisted type
     * still gets its float.
     */
    fun writeVarInt64(l: Long) {
        val type = UnitValue.type(l)
        when {
            UnitType.isSame(type, 0L) -> 0
            UnitType.isSame(type, 4294967296L) -> 1
            UnitType.isSame(type, 8589934592L) -> 2
            else -> 0
        }.let { writeByte2(it.toByte()) }

        if (UnitType.isSame(UnitValue.type(l), 0L)) return

        writeFloat2(UnitValue.value(l))
    }

    /**
     * Writes an identifier. A tag number i2 below 31 is ORed into i. Larger numbers set the low
     * five bits of i, followed by base-128 digits; e.g. 200 writes i or 0x1F, then 0x81, then
     * 0x48.
     */
    fun writeVarIntField(i: Int, i2: Int) {
        if (i2 < 31) {
            writeRawByte(i or i2)
            return
        }
        // Six bytes hold the header plus up to five 7-bit digits, which is enough for any 32-bit
        // value.
        val bytes = ByteArray(6)
        var pos = 5
        var num = i2
        bytes[5] = (num and 0x7f).toByte()
        // base-128 digits, most significant first, continuation bit on all but the last
        while (num > 127) {
            num = num ushr 7
            pos--
            bytes[pos] = (num and 0x7f or 0x80).toByte()
        }
        pos--
        bytes[pos] = (i or 0x1f).toByte()
        writeRawBytes(bytes, pos, 6 - pos)
    }

    /**
     * Writes constructed content with indefinite length: 0x80 as the length octet, then each
     * element, then two zero octets as the end-of-contents marker. No size has to be computed up
     * front.
     */
    fun writeGroup(z: Boolean, i: Int, fs: Array<Encodable>) {
        writeTagIfTrue(i, z)
        writeRawByte(128)
        writeArray(fs)
        writeRawByte(0)
        writeRawByte(0)
    }

    /**
     * Definite-length field: an optional tag, then the array length through writeVarInt32, then
     * every byte; encodedSize gives its total.
     */
    fun writeBytesField(i: Int, z: Boolean, bs: ByteArray) {
        writeTagIfTrue(i, z)
        val LUnused = bs.size
        writeVarInt32(LUnused)
        writeRawBytes(bs, 0, bs.size)
    }

    fun writeSingle(logger: AppLogger) {
        logger.writeTo(this, true)
    }

    /**
     * Each element writes itself back into this writer through its logger with the flag true, so
     * nested values go to the same target stream.
     */
    fun writeArray(fs: Array<Encodable>) {
        fs.forEach {
            it.logger().writeTo(this, true)
        }
    }

    fun writeAll(loggers: Array<AppLogger>) {
        loggers.forEach {
            it.writeTo(this, true)
        }
    }

    /**
     * toCodedStream and toStream both wrap the OutputStream target with the value 4; only the
     * stream class differs.
     */
    fun toCodedStream(): DerStream {
        return DerStream(4, target as OutputStream)
    }

    fun toStream(): DlStream {
        return DlStream(4, target as OutputStream)
    }

    /**
     * Returns FixedState(true) at once when loadState() is 1. Otherwise it returns a new state
     * created as false, paired with a LoadStateCallback that is either dispatched now or queued.
     */
    fun acquireFuture(): ObservableState {
        val loader = FontLoader.getInstance()
        if (loader.loadState() == 1) {
            return FixedState(true)
        } else {
            val state = States.create(false, EqualityPolicy.DEFAULT)
            val callback = LoadStateCallback(state, this)
            (loader.lock as ReadWriteLock).writeLock().lock()
            try {
                // States 1 and 2 dispatch the callback through the handler at once, and the !!
                // throws if handler is null. Any other state queues the callback.
                if (loader.state == 1 || loader.state == 2) {
                    loader.handler!!.post(
                        CallbackDispatch(
                            Arrays.asList(callback),
                            loader.state,
                            null
                        )
                    )
                } else {
                    loader.callbacks.add(callback)
                }
            } finally {
                (loader.lock as ReadWriteLock).writeLock().unlock()
            }
            return state
        }
    }

    override fun resetZoom() {}

    /**
     * Wraps the suspend transform in a TransformLambda before handing it to the repository in
     * target; dataFlow passes the repository's flow through unchanged.
     */
    override suspend fun updateData(transform: Function2<Any?, Continuation<Any?>, Any?>): Any? {
        return (target as DataRepository).updateData(TransformLambda(transform, null, 0))
    }

    override fun dataFlow(): Flow<Any?> {
        return (target as DataRepository).dataFlow()
    }
}
