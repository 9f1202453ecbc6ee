package app.session

import android.media.AudioTrack
import app.signing.SignatureEngine

/**
 * Desktop sound playback of one sound channel: the [pipeline] (a SignatureEngine in its jitter-buffer role:
 * JitterBuffer, Opus decoder, BizMessage sync estimates) takes the channel's messages; once [started], the
 * consumer [thread] writes one 20 ms frame of decoded PCM after another to [track] (48 kHz stereo PCM16).
 */
class PlaybackController(@JvmField val pipeline: SignatureEngine) {
    @JvmField
    @Volatile
    var track: AudioTrack? = null

    @JvmField
    @Volatile
    var started = false

    @JvmField
    var thread: Thread? = null

    /**
     * The consumer thread's loop: plays [track] and writes the pipeline's next frame (silence, concealment or a
     * decoded packet) until [stop]. A blocking write paces the loop at the track's playback rate.
     */
    fun play(track: AudioTrack) {
        runCatching { track.play() }.onFailure { return }
        while (started && !Thread.currentThread().isInterrupted) {
            val pcm = pipeline.decodeTable()
            if (track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING) < 0) break
        }
    }

    /** Ends playback: the consumer thread stops and the track is released. */
    fun stop() {
        started = false
        thread?.interrupt()
        thread = null
        val current = track ?: return
        track = null
        runCatching { current.pause() }
        runCatching { current.flush() }
        current.release()
    }
}
