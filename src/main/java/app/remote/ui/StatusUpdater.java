/*
 * Compares the controller state's frameCount with the stored count and acts only when they differ.
 * It records the new count, then, if auto-selection is on, moves raw input from NONE to KEYS, but
 * only if the active, paused and busy flags are all false. invoke builds a fresh copy through
 * create with the same captured states and runs it straight away.
 */
package app.remote.ui;

/** On a new frame, switches raw input to KEYS when no other mode or overlay is active. */
public final class StatusUpdater extends X4.i_2 implements e5.e_2 {
    public final ControllerState $session;
    public final boolean $autoSelectKeys;
    /**
     * Holds the last frameCount handled, so later runs with an unchanged count do nothing.
     */
    public final q0.Z_2 $generationHolder;
    public final q0.T_2 $keyRawMode;
    public final q0.T_2 $active;
    public final q0.T_2 $paused;
    public final q0.T_2 $busy;
    public final q0.T_2 $keyRawModeEnabled;

    public StatusUpdater(ControllerState state, boolean autoSelectKeys, q0.Z_2 longStateHolder, q0.T_2 state2, q0.T_2 state3, q0.T_2 state4, q0.T_2 state5, q0.T_2 state6, V4.d_2 continuation) {
        super(2, continuation);
        this.$session = state;
        this.$autoSelectKeys = autoSelectKeys;
        this.$generationHolder = longStateHolder;
        this.$keyRawMode = state2;
        this.$active = state3;
        this.$paused = state4;
        this.$busy = state5;
        this.$keyRawModeEnabled = state6;
    }

    @Override
    public final V4.d_2 create(Object obj, V4.d_2 continuation) {
        return new StatusUpdater(this.$session, this.$autoSelectKeys, this.$generationHolder, this.$keyRawMode, this.$active, this.$paused, this.$busy, this.$keyRawModeEnabled, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StatusUpdater updater = (StatusUpdater) create((p5.v_2) obj, (V4.d_2) obj2);
        R4.A_2 unit = R4.A_2.a;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W4.a_2 coroutineSingletons = W4.a_2.COROUTINE_SUSPENDED;
        C.e_2.o0(obj);
        ControllerState s = this.$session;
        long frameCount = s.frameCount;
        int i = ControllerScreenKt.SCREEN_SIZE;
        q0.Z_2 g = this.$generationHolder;
        // The stored count is updated before the mode checks, so a frame that fails them still
        // counts as handled and is not retried for that count.
        if (frameCount != g.g()) {
            g.h(s.frameCount);
            if (this.$autoSelectKeys) {
                q0.T_2 rawModeState = this.$keyRawMode;
                RawInputMode value = (RawInputMode) rawModeState.getValue();
                RawInputMode none = RawInputMode.NONE;
                // Each flag must be exactly false; because it is unboxed from Boolean, a null
                // state value throws NullPointerException.
                if (value == none
                        && ((Boolean) this.$active.getValue()) == false
                        && ((Boolean) this.$paused.getValue()) == false
                        && ((Boolean) this.$busy.getValue()) == false) {
                    // $keyRawModeEnabled receives NONE, the mode being left, before the raw mode
                    // moves to KEYS.
                    this.$keyRawModeEnabled.setValue(none);
                    rawModeState.setValue(RawInputMode.KEYS);
                }
            }
        }
        return R4.A_2.a;
    }
}
