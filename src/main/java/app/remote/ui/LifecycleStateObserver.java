/*
 * Reacts to lifecycle events in one of three ways chosen by stage, with owner, flagState and
 * target read as different types per stage. Stage 0 pauses a ControllerViewModel on ON_PAUSE and
 * may run a stored callback. Stage 1 mirrors the resumed state and the system animator setting
 * into two MutableStates. Any other stage drives a terminal session on ON_STOP and ON_START, and
 * the second constructor always builds that stage.
 */
package app.remote.ui;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import android.animation.ValueAnimator;

import com.obdavan.remote.controller.ControllerViewModel;

import java.util.Set;

public final class LifecycleStateObserver implements LifecycleEventObserver {
    /**
     * Selects the branch in onStateChanged; any value other than 0 and 1 takes the default branch.
     */
    public final int stage;
    public final Object owner;
    public final MutableState flagState;
    public final Object target;

    /**
     * Callers must pass an owner that matches stage: stage 0 expects a ControllerViewModel and a
     * target holding a Function0, while stage 1 expects a Lifecycle; otherwise the casts in
     * onStateChanged throw ClassCastException.
     */
    public LifecycleStateObserver(Object owner, MutableState flagState, MutableState target, int stage) {
        this.stage = stage;
        this.owner = owner;
        this.flagState = flagState;
        this.target = target;
    }

    public LifecycleStateObserver(CoroutineScope scope, app.terminal.TerminalSession session, MutableState state) {
        this.stage = 2;
        this.owner = scope;
        this.target = session;
        this.flagState = state;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (this.stage) {
            case 0: {
                ControllerViewModel viewModel = (ControllerViewModel) this.owner;
                State flag = this.flagState;
                State callbackState = (MutableState) this.target;
                if (event == Lifecycle.Event.ON_PAUSE) {
                    viewModel.pauseSession();
                    viewModel.pauseInput();
                    viewModel.pauseUpdates();
                    // The callback held in target runs only when the flag is true, and only after
                    // the three pause calls.
                    if ((Boolean) flag.getValue()) {
                        ((Function0) callbackState.getValue()).invoke();
                    }
                }
                break;
            }
            case 1: {
                Lifecycle owner = (Lifecycle) this.owner;
                MutableState flag = this.flagState;
                MutableState animators = (MutableState) this.target;
                // RESUMED is the highest Lifecycle.State, so the flag is true only while resumed;
                // both states are refreshed on every event, not just one kind.
                flag.setValue(owner.getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0);
                animators.setValue(ValueAnimator.areAnimatorsEnabled());
                break;
            }
            default: {
                CoroutineScope scope = (CoroutineScope) this.owner;
                app.terminal.TerminalSession session = (app.terminal.TerminalSession) this.target;
                State flag = this.flagState;
                // ON_STOP is case 1 and ON_START case 2 (the WhenMappings table); every other
                // event is ignored.
                switch (event == Lifecycle.Event.ON_STOP ? 1 : event == Lifecycle.Event.ON_START ? 2 : 0) {
                    case 1: {
                        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TerminalSessionLambda(session, null, 15));
                        break;
                    }
                    case 2: {
                        // flagState holds a width/height Pair; a null value skips the resize
                        // entirely.
                        Pair value = (Pair) flag.getValue();
                        if (value != null) {
                            int width = ((Number) value.getFirst()).intValue();
                            int height = ((Number) value.getSecond()).intValue();
                            boolean shouldApply = false;
                            synchronized (session.lock) {
                                app.terminal.TerminalUiState state = (app.terminal.TerminalUiState) session.mutableState.getValue();
                                // One of two outcomes is chosen under session.lock: an idle
                                // session still running remotely gets the size applied directly,
                                // while a connected session in DETACH mode only records the size
                                // and queues a reconnect.
                                if (state.getPhase() == app.terminal.SessionStatus.IDLE && state.getStillRunningRemotely()) {
                                    shouldApply = true;
                                } else if (session.isConnected() && session.closeMode == app.terminal.CloseMode.DETACH) {
                                    Set keys = app.terminal.KeyNames.INSTANCE.getNames();
                                    // Width is clamped to 20..160 and height to 5..60; for
                                    // example, a 300x2 pair is stored as 160x5.
                                    Integer clampedWidth = RangesKt.coerceIn(width, 20, 160);
                                    Integer clampedHeight = RangesKt.coerceIn(height, 5, 60);
                                    session.size = new Pair(clampedWidth, clampedHeight);
                                    session.reconnectQueued = true;
                                }
                            }
                            if (shouldApply) {
                                // Runs after the lock is released and uses the unclamped width and
                                // height.
                                session.applySize(width, height);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }
}
