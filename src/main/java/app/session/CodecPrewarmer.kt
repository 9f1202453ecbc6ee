/*
 * Configures the named decoder once per process for 720p AVC and then releases it, logging instead
 * of throwing on any failure.
 */
package app.session

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object CodecPrewarmer {
    private const val TAG = "VelarLowLatencyDecoder"
    private val prewarmStarted = AtomicBoolean(false)
    fun prewarm(snapshot: DecoderSnapshot) {
        val name = snapshot.decoderName ?: return
        // Only the first call that gets here runs; a null decoder name returns earlier and leaves
        // the flag unset.
        if (!prewarmStarted.compareAndSet(false, true)) return
        var codec: MediaCodec? = null
        try {
            codec = MediaCodec.createByCodecName(name)
            val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
            codec.configure(format, null, null, 0)
            Log.i(TAG, "prewarmed $name")
        } catch (r: Throwable) {
            Log.w(TAG, "prewarm skipped for $name: ${r.javaClass.simpleName}")
        } finally {
            runCatching { codec?.release() }
        }
    }
}
