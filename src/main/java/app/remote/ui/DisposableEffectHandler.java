package app.remote.ui;

public final class DisposableEffectHandler implements q0.C_2 {
    public final A0.z_2 revealedKeys;
    public final ComputerRegistry registry;
    public final q0.T_2 baseState;
    public final q0.T_2 missingKeys;
    public final q0.Y_2 pendingRetry;

    public DisposableEffectHandler(A0.z_2 snapshotStateMap, ComputerRegistry computerRegistry, q0.T_2 mutableState, q0.T_2 mutableState2, q0.Y_2 pendingRetry) {
        this.revealedKeys = snapshotStateMap;
        this.registry = computerRegistry;
        this.baseState = mutableState;
        this.missingKeys = mutableState2;
        this.pendingRetry = pendingRetry;
    }

    /**
     * Runs when the effect is disposed. The captured map, registry and states are flushed with
     * whatever they hold at that moment.
     */
    @Override
    public final void dispose() {
        q0.T_2 mutableState = this.missingKeys;
        q0.Y_2 retry = this.pendingRetry;
        KeyboardKt.flushCombinations(this.revealedKeys, this.registry, this.baseState, mutableState, retry);
    }
}
