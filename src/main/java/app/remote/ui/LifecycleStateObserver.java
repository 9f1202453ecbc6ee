package app.remote.ui;

import android.animation.ValueAnimator;

import com.obdavan.remote.controller.ControllerViewModel;

import java.util.Set;

/**
 * One observer class with three behaviours chosen by stage: 0, 1, or anything else.
 */
public final class LifecycleStateObserver implements androidx.lifecycle.s_2 {
    public final int stage;
    public final Object owner;
    public final q0.T_2 flagState;
    public final Object target;

    public LifecycleStateObserver(Object owner, q0.T_2 flagState, q0.T_2 target, int stage) {
        this.stage = stage;
        this.owner = owner;
        this.flagState = flagState;
        this.target = target;
    }

    /**
     * Sets stage 2, which reaches the default branch. Here target holds the terminal session
     * instead of a state holder.
     */
    public LifecycleStateObserver(p5.v_2 scope, app.terminal.TerminalSession session, q0.T_2 state) {
        this.stage = 2;
        this.owner = scope;
        this.target = session;
        this.flagState = state;
    }

    @Override
    public final void b(androidx.lifecycle.u_2 source, androidx.lifecycle.n_2 event) {
        switch (this.stage) {
            case 0: {
                ControllerViewModel viewModel = (ControllerViewModel) this.owner;
                q0.E0_2 flag = this.flagState;
                q0.E0_2 callbackState = (q0.T_2) this.target;
                // Only ON_PAUSE acts. Session, input and updates are paused in that order. The
                // stored callback runs only when the flag holds true.
                if (event == androidx.lifecycle.n_2.ON_PAUSE) {
                    viewModel.pauseSession();
                    viewModel.pauseInput();
                    viewModel.pauseUpdates();
                    if ((Boolean) flag.getValue()) {
                        ((e5.a_2) callbackState.getValue()).invoke();
                    }
                }
                break;
            }
            case 1: {
                androidx.lifecycle.w_2 owner = (androidx.lifecycle.w_2) this.owner;
                q0.T_2 flag = this.flagState;
                q0.T_2 animators = (q0.T_2) this.target;
                // The flag is true only when the lifecycle is at RESUMED or later. It is
                // recomputed on every event, not just on resume.
                flag.setValue(owner.d.compareTo(androidx.lifecycle.o_2.RESUMED) >= 0);
                // Re-read on each event so a changed system animator setting is picked up.
                animators.setValue(ValueAnimator.areAnimatorsEnabled());
                break;
            }
            default: {
                p5.v_2 scope = (p5.v_2) this.owner;
                app.terminal.TerminalSession session = (app.terminal.TerminalSession) this.target;
                q0.E0_2 flag = this.flagState;
                // The table is indexed by event ordinal. Only mapped cases 1 and 2 act, and every
                // other event is ignored.
                switch (screens.LifecycleEventMappings.$SwitchMap$androidx$lifecycle$n_2[event.ordinal()]) {
                    case 1: {
                        p5.x.v(scope, null, null, new TerminalSessionLambda(session, null, 15), 3);
                        break;
                    }
                    case 2: {
                        // If no size has been recorded yet, nothing happens.
                        R4.k_2 value = (R4.k_2) flag.getValue();
                        if (value != null) {
                            int width = ((Number) value.a).intValue();
                            int height = ((Number) value.b).intValue();
                            boolean shouldApply = false;
                            // The decision is made under session.lock. applySize runs only after
                            // the lock is released.
                            synchronized (session.lock) {
                                terminal.TerminalState state = (terminal.TerminalState) session.mutableState.getValue();
                                // An idle session still running remotely gets the raw width and
                                // height after the lock.
                                if (state.phase == app.terminal.SessionStatus.IDLE && state.stillRunningRemotely) {
                                    shouldApply = true;
                                } else if (session.isConnected() && session.closeMode == terminal.CloseMode.DETACH) {
                                    Set keys = terminal.TerminalKeys.all;
                                    Integer clampedWidth = S5.d_2.B(width, 20, 160);
                                    Integer clampedHeight = S5.d_2.B(height, 5, 60);
                                    session.size = new R4.k_2(clampedWidth, clampedHeight);
                                    session.reconnectQueued = true;
                                }
                            }
                            if (shouldApply) {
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
