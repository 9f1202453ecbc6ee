package app.remote.ui;

import androidx.compose.runtime.DisposableEffectResult;

public final class SessionDisposable implements DisposableEffectResult {
    public final N1.e0_2 controller;
    public final boolean active;
    public final Integer index;

    public SessionDisposable(boolean active, N1.e0_2 controller, Integer index) {
        this.active = active;
        this.controller = controller;
        this.index = index;
    }

    /**
     * Does nothing unless active. Otherwise x0 runs when controller is set, and then w0 runs with
     * index only if index is set too.
     */
    @Override
    public final void dispose() {
        if (!this.active) {
            return;
        }
        if (this.controller != null) {
            this.controller.a.x0();
        }
        if (this.index != null && this.controller != null) {
            this.controller.a.w0(this.index.intValue());
        }
    }
}
