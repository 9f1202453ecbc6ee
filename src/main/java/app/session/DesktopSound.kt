package app.session

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import app.signing.SignatureEngine
import app.support.MultiLambda
import io.github.jaredmdobson.concentus.OpusDecoder
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.webrtc.DataChannel

// DesktopSoundCoroutine.java is the compiler output of handleSoundMessage, StateUpdateCoroutine.java that of the
// lambdas of setCursorShown (kind 0), requestSoundMute (1), setSoundRecoveryEnabled (2) and
// RemoteSessionController.setSoundWanted (3).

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
        // The new track has no mute applied yet: the requested one is applied to it.
        soundRecovery.applied = null
        refreshSoundState()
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

/**
 * Ends the session's desktop sound: the playback stops and the sound channel closes, so the host stops sending; the
 * next turn-on opens a new channel ([RemoteSessionController.requestSound]).
 */
fun RemoteSessionController.stopSound() {
    val channel = soundChannel ?: return
    soundChannel = null
    phaseTimer?.stop()
    phaseTimer = null
    releaseChannelObserver(channel)
    channel.close()
}

/** Sets whether the capture shows the host's cursor; a change goes to the host unless a request is in flight. */
fun RemoteSessionController.setCursorShown(shown: Boolean) {
    scope.launch {
        cursorState.forSigning = shown
        // Null from resolveFlag means there is no change to send.
        cursorState.resolveFlag()?.let { updateMediaMute(it) }
    }
}

/** Asks for the desktop sound to be muted or not; recorded only while sound is available and on. */
fun RemoteSessionController.requestSoundMute(mute: Boolean) {
    scope.launch {
        val recovery = soundRecovery
        val capabilities = recovery.capabilities
        // When sound is unavailable or disabled, the request is not recorded and no mute update happens.
        val next = if (capabilities.available && !capabilities.disabled) {
            recovery.requested = mute
            recovery.resolve()
        } else {
            null
        }
        next?.let { updateSoundMute(it) }
        // Runs on every path, even when no mute change resulted.
        refreshSoundState()
    }
}

/** Sets whether an unavailable sound channel is opened again ([refreshSoundState]). */
fun RemoteSessionController.setSoundRecoveryEnabled(enabled: Boolean) {
    scope.launch { soundRecovery.enabled = enabled }
}

/** Applies [mute] to the playing track (volume 0 or 1) and records it as applied. */
fun RemoteSessionController.updateSoundMute(mute: Boolean) {
    soundRecovery.applied = mute
    phaseTimer?.track?.setVolume(if (mute) 0f else 1f)
}

/**
 * Brings the sound state up to date: what the session offers ([SoundCapabilities]), the requested mute on a
 * playing track, and, with recovery on, a new sound channel when the current one became unavailable while sound
 * is wanted.
 */
fun RemoteSessionController.refreshSoundState() {
    val capabilities = SoundCapabilities(available = phaseTimer != null, disabled = !wantsSession)
    soundRecovery.capabilities = capabilities
    if (capabilities.available && !capabilities.disabled) soundRecovery.resolve()?.let { updateSoundMute(it) }
    if (wantsSession && soundRecovery.enabled && phaseState.value == LogLevel.UNAVAILABLE) {
        soundAttempted = false
        requestSound()
    }
}

/**
 * Sends the capture-cursor view command with [shown]. An accepted reply records it as the host's value (the host
 * supports it) and sends the next change, if any; a refusal marks the host UNSUPPORTED; any other failure only
 * ends the request, so the next change tries again.
 */
fun RemoteSessionController.updateMediaMute(shown: Boolean) {
    val permit = currentSession ?: run { cursorState.keys = null; return }
    scope.launch {
        val result = runCatching {
            val (sequence, reply) =
                kernelViewSendContinuation(this@updateMediaMute, permit, "capture-cursor", shown, null, null, null, null, null, null, null)
            try {
                withTimeout(VIEW_REPLY_TIMEOUT_MS) { reply.await() }
            } finally {
                pendingLaunches.remove(sequence)
            }
        }
        if (!isCurrent(permit)) return@launch
        cursorState.keys = null
        if (result.isSuccess) {
            cursorState.pending = shown
            cursorState.engine = RemoteCursorSupport.SUPPORTED
            cursorState.resolveFlag()?.let { updateMediaMute(it) }
        } else if (result.exceptionOrNull() is KernelCommandException) {
            cursorState.engine = RemoteCursorSupport.UNSUPPORTED
        }
    }
}
