package app.session

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import app.signing.SignatureEngine
import app.support.MultiLambda
import io.github.jaredmdobson.concentus.OpusDecoder
import org.webrtc.DataChannel

// DesktopSoundCoroutine.java is the compiler output of handleSoundMessage (WORK.md §3b).

/**
 * Handles one message from the desktop sound channel. Messages for a stale permit or a replaced
 * channel are dropped. With a playback controller installed, the message goes to its pipeline.
 * Without one, only an unsigned hello frame may build a controller, and anything else marks sound
 * UNAVAILABLE. [signed] is the channel message's binary flag: sound packets are binary, the hello is text.
 */
fun RemoteSessionController.handleSoundMessage(permit: Permit, channel: DataChannel, bytes: ByteArray, signed: Boolean) {
    if (!isCurrent(permit) || soundChannel !== channel) return
    val decoder = phaseTimer
    if (decoder != null) {
        // A message the pipeline rejects marks sound UNAVAILABLE, but the controller stays installed.
        if (!decoder.pipeline.handleData(signed, bytes)) updateConnectionPhase(LogLevel.UNAVAILABLE)
        return
    }
    if (signed || !GestureController.isHello(bytes)) {
        // A signed frame, or a frame that is not a hello, with no controller installed counts as UNAVAILABLE.
        updateConnectionPhase(LogLevel.UNAVAILABLE)
        return
    }
    // First unsigned hello frame: build the playback pipeline on demand. If building the Opus decoder
    // throws, no candidate is built and the path ends in UNAVAILABLE.
    val candidate = runCatching { OpusDecoder(SAMPLE_RATE, 2) }.getOrNull()?.let { opus ->
        val pipeline = SignatureEngine()
        pipeline.engine = JitterBuffer()
        pipeline.keys = MultiLambda(15, opus)
        pipeline.pending = BizMessage()
        PlaybackController(pipeline)
    }
    // The new pipeline must accept the hello frame before any audio track is built.
    if (candidate != null && candidate.pipeline.handleData(false, bytes) && (candidate.started || startTrack(candidate))) {
        // The controller is installed only after every setup step succeeded. Only then does the phase become ON.
        phaseTimer = candidate
        phaseState.value = LogLevel.ON
        return
    }
    // Any failure after a candidate exists stops it before sound is marked UNAVAILABLE.
    candidate?.stop()
    updateConnectionPhase(LogLevel.UNAVAILABLE)
}

/** Builds and starts the 48 kHz stereo PCM16 low-latency track and the consumer thread; false when that fails. */
private fun startTrack(candidate: PlaybackController): Boolean {
    val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    // A zero or negative result is an error value: the device cannot give a buffer size for this format.
    if (min <= 0) return false
    val track = runCatching {
        // The buffer is at least 7680 bytes, which is 40 ms at 48 kHz stereo 16-bit (48000 × 4 bytes × 0.04).
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setBufferSizeInBytes(maxOf(min, 7680))
            .build()
    }.getOrNull() ?: return false
    // A track that did not initialize is released at once so it does not hold on to its audio resources.
    if (track.state != AudioTrack.STATE_INITIALIZED) {
        track.release()
        return false
    }
    // The track and started flag are set before start(), so the consumer thread sees them.
    candidate.track = track
    candidate.started = true
    // Daemon, so the playback thread never keeps the process alive.
    val consumer = Thread({ candidate.play(track) }, "CodowDesktopSound")
    consumer.isDaemon = true
    consumer.start()
    candidate.thread = consumer
    return true
}

private const val SAMPLE_RATE = 48000
