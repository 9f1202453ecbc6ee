package app.session;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.annotation.NonNull;

import app.media.MediaRecovery;
import app.signing.SignatureEngine;
import app.support.MultiLambda;
import app.task.IndexedRunnable;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;

/**
 * Handles one message received on the sound data channel. If a PlaybackController is already
 * installed in the session, the frame goes to its pipeline. If not, an unsigned hello frame builds
 * a new pipeline, checks the frame through it, opens a 48 kHz stereo AudioTrack with a daemon
 * consumer thread, and installs the controller. Every failure path sets the connection phase to
 * UNAVAILABLE.
 */
public final class DesktopSoundCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final RemoteSessionController session;
    public final Permit descriptor;
    public final DataChannel channel;
    public final byte[] bytes;
    public final boolean encrypted;

    public DesktopSoundCoroutine(@NonNull RemoteSessionController session,
                                 @NonNull Permit descriptor,
                                 @NonNull DataChannel channel,
                                 byte[] bytes,
                                 boolean encrypted,
                                 Continuation<Object> completion) {
        super(2, completion);
        this.session = session;
        this.descriptor = descriptor;
        this.channel = channel;
        this.bytes = bytes;
        this.encrypted = encrypted;
    }

    @Override
    @NonNull
    public Continuation create(Object value, @NonNull Continuation<?> continuation) {
        return new DesktopSoundCoroutine(session, descriptor, channel, bytes, encrypted, (Continuation<Object>) continuation);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((DesktopSoundCoroutine) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // Messages for an older descriptor, or from a channel the session has replaced, are
        // dropped without any phase change.
        if (session.isCurrent(descriptor) && session.soundChannel == channel) {
            byte[] frame = bytes;
            boolean signed = encrypted;
            // A non-null phaseTimer means a playback pipeline was already set up by an earlier
            // hello frame.
            PlaybackController decoder = session.phaseTimer;
            if (decoder != null) {
                // A rejected message marks the phase UNAVAILABLE but keeps the installed
                // controller.
                if (!decoder.pipeline.onMessage(signed, frame)) {
                    session.updateConnectionPhase(LogLevel.UNAVAILABLE);
                }
            } else if (!signed && GestureController.INSTANCE.isHello(frame)) {
                // First unsigned hello frame: build the playback pipeline on demand.
                Object engine;
                // Failure to construct the signature engine is caught and turned into a null
                // engine. The candidate stays null, and the flow ends at the UNAVAILABLE report
                // below.
                try {
                    engine = new SignatureEngine();
                } catch (Throwable e) {
                    engine = ResultKt.createFailure(e);
                }
                SignatureEngine signatureEngine = (SignatureEngine) (engine instanceof Result.Failure ? null : engine);
                PlaybackController candidate;
                if (signatureEngine == null) {
                    candidate = null;
                } else {
                    // The engine becomes the pipeline's verifier; a fresh decoder state and output
                    // state complete the pipeline before it is wrapped in a controller.
                    MultiLambda verifier = new MultiLambda(15, signatureEngine);
                    SoundDecoderState decoderState = new SoundDecoderState();
                    MediaRecovery pipeline = new MediaRecovery();
                    pipeline.decoderState = decoderState;
                    pipeline.verifier = verifier;
                    pipeline.outputState = new SoundOutputState();
                    candidate = new PlaybackController(pipeline);
                }
                // Each break out of this labelled block skips the early return and falls through
                // to cleanup: the candidate is stopped and UNAVAILABLE is reported. Only a fully
                // built setup returns from inside it.
                setup:
                {
                    // The hello frame itself must be accepted by the new pipeline, as an unsigned
                    // message, before any audio output is created.
                    if (candidate != null && candidate.pipeline.onMessage(false, frame)) {
                        if (!candidate.started) {
                            // getMinBufferSize returns a negative error code for unsupported
                            // parameters, so zero or less aborts setup.
                            int min = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                            if (min <= 0) {
                                break setup;
                            }
                            // 48 kHz stereo PCM16 stream, low-latency output.
                            Object built;
                            try {
                                // The buffer is at least 7680 bytes, which is 40 ms of this
                                // format: 4 bytes per stereo 16-bit frame, 1920 frames at 48 kHz.
                                built = new AudioTrack.Builder()
                                        .setAudioAttributes(new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                .build())
                                        .setAudioFormat(new AudioFormat.Builder()
                                                .setSampleRate(48000)
                                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                                .build())
                                        .setTransferMode(AudioTrack.MODE_STREAM)
                                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                                        .setBufferSizeInBytes(Math.max(min, 7680))
                                        .build();
                            } catch (Throwable e) {
                                built = ResultKt.createFailure(e);
                            }
                            // A builder exception becomes null here, and setup is abandoned.
                            AudioTrack started = (AudioTrack) (built instanceof Result.Failure ? null : built);
                            if (started == null) {
                                break setup;
                            }
                            // A track that failed to initialize is released at once, because it is
                            // never stored in the candidate.
                            if (started.getState() != AudioTrack.STATE_INITIALIZED) {
                                started.release();
                                break setup;
                            }
                            // Track and started flag are recorded before the consumer thread
                            // starts, so the thread and later stop calls see them.
                            candidate.track = started;
                            candidate.started = true;
                            Thread consumer = new Thread(new IndexedRunnable(candidate, 19,
                                    started), "CodowDesktopSound");
                            // Daemon, so this playback thread does not keep the process alive on
                            // its own.
                            consumer.setDaemon(true);
                            consumer.start();
                            candidate.thread = consumer;
                        }
                        // The controller is installed only after full success, so later frames
                        // take the first branch above.
                        session.phaseTimer = candidate;
                        session.phaseState.i(null, LogLevel.ON);
                        return Unit.INSTANCE;
                    }
                }
                // The candidate is null when the engine could not be built, so there is nothing to
                // stop then.
                if (candidate != null) {
                    candidate.stop();
                }
                session.updateConnectionPhase(LogLevel.UNAVAILABLE);
            } else {
                // With no controller installed, a signed frame or a non-hello frame cannot start
                // playback and is reported as UNAVAILABLE.
                session.updateConnectionPhase(LogLevel.UNAVAILABLE);
            }
        }
        return Unit.INSTANCE;
    }
}
