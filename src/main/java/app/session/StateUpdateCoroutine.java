/*
 * One coroutine type that applies a boolean setting to the session, with kind choosing which one.
 * Kind 0 drives media mute, kind 1 sound mute, kind 2 the sound-recovery enabled flag, and any
 * other kind whether a session is wanted. Each body runs to completion without suspending.
 */
package app.session;

import androidx.annotation.NonNull;

import app.sound.SoundRecovery;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StateUpdateCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Selects the branch in invokeSuspend, and is carried over by create.
     */
    public final int kind;
    public final RemoteSessionController session;
    public final boolean enabled;

    public StateUpdateCoroutine(@NonNull RemoteSessionController session,
                                boolean enabled,
                                Continuation<Object> completion,
                                int kind) {
        super(2, completion);
        this.kind = kind;
        this.session = session;
        this.enabled = enabled;
    }

    @Override
    @NonNull
    public Continuation create(Object o, @NonNull Continuation<?> continuation) {
        return new StateUpdateCoroutine(session, enabled, (Continuation<Object>) continuation, kind);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((StateUpdateCoroutine) this.create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(@NonNull Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        switch (kind) {
            case 0: {
                // The flag is stored first, so resolveFlag sees the new value; a null result means
                // there is no mute change to apply.
                session.mediaRecovery.forSigning = enabled;
                Boolean mute = session.mediaRecovery.resolveFlag();
                if (mute != null) {
                    session.updateMediaMute(mute);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                SoundRecovery recovery = session.soundRecovery;
                SoundCapabilities capabilities = (SoundCapabilities) recovery.capabilities;
                Boolean mute;
                // The request is recorded only when sound is available and not disabled; otherwise
                // mute stays null and no mute update happens.
                if (capabilities.available && !capabilities.disabled) {
                    recovery.requested = enabled;
                    mute = recovery.resolve();
                } else {
                    mute = null;
                }
                if (mute != null) {
                    session.updateSoundMute(mute);
                }
                // Runs on every kind 1 call, even when no mute change was applied.
                session.refreshSoundState();
                return Unit.INSTANCE;
            }
            case 2:
                // Only stores the flag; nothing is triggered.
                session.soundRecovery.enabled = enabled;
                return Unit.INSTANCE;
            default:
                session.wantsSession = enabled;
                if (enabled) {
                    // soundAttempted is cleared before requestSound, so the request runs with it
                    // false.
                    session.soundAttempted = false;
                    RemoteSessionController.requestSound(session);
                } else {
                    // Turning the setting off sets the phase to OFF directly, without checking the
                    // channel.
                    session.updateConnectionPhase(LogLevel.OFF);
                }
                return Unit.INSTANCE;
        }
    }
}
