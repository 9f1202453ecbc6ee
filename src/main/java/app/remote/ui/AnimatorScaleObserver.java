/*
 * Keeps a Compose MutableState in step with ValueAnimator.areAnimatorsEnabled() on every change
 * notification delivered through the given Handler. Kind 0 stores the negated value and any other
 * kind stores it unchanged.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import android.animation.ValueAnimator;
import android.database.ContentObserver;
import android.os.Handler;

public final class AnimatorScaleObserver extends ContentObserver {
    public final int kind;
    public final MutableState state;

    public AnimatorScaleObserver(MutableState mutableState, Handler handler, int i) {
        super(handler);
        this.kind = i;
        this.state = mutableState;
    }

    @Override
    public final void onChange(boolean z) {
        switch (this.kind) {
            case 0:
                this.state.setValue(Boolean.valueOf(!ValueAnimator.areAnimatorsEnabled()));
                return;
            default:
                this.state.setValue(Boolean.valueOf(ValueAnimator.areAnimatorsEnabled()));
                return;
        }
    }
}
