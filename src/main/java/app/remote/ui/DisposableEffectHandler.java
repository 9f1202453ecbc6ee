/*
 * Acts as a DisposableEffectResult. When the effect is disposed, it hands the stored map, the
 * ComputerRegistry and three Compose states to KeyboardKt.flushCombinations in a single call.
 */
package app.remote.ui;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

public final class DisposableEffectHandler implements DisposableEffectResult {
    public final SnapshotStateMap revealedKeys;
    public final ComputerRegistry registry;
    public final MutableState baseState;
    public final MutableState missingKeys;
    public final MutableIntState pendingRetry;

    public DisposableEffectHandler(SnapshotStateMap snapshotStateMap, ComputerRegistry computerRegistry, MutableState mutableState, MutableState mutableState2, MutableIntState pendingRetry) {
        this.revealedKeys = snapshotStateMap;
        this.registry = computerRegistry;
        this.baseState = mutableState;
        this.missingKeys = mutableState2;
        this.pendingRetry = pendingRetry;
    }

    /**
     * Compose calls dispose when the effect leaves composition or restarts. flushCombinations
     * receives the state objects themselves, so it sees their values at disposal time, not at
     * construction.
     */
    @Override
    public final void dispose() {
        MutableState mutableState = this.missingKeys;
        MutableIntState retry = this.pendingRetry;
        // Arguments go map, registry, baseState, missingKeys, pendingRetry.
        KeyboardKt.flushCombinations(this.revealedKeys, this.registry, this.baseState, mutableState, retry);
    }
}
