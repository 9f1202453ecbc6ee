package app.remote.ui;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class SessionDisposable implements DisposableEffectResult {
    public final WindowInsetsControllerCompat controller;
    public final boolean active;
    public final Integer index;

    public SessionDisposable(boolean active, WindowInsetsControllerCompat controller, Integer index) {
        this.active = active;
        this.controller = controller;
        this.index = index;
    }

    /**
     * Does nothing unless active. Otherwise the system bars are shown again when controller is set,
     * and the saved bar behavior (index) is restored only if index is set too.
     */
    @Override
    public final void dispose() {
        if (!this.active) {
            return;
        }
        if (this.controller != null) {
            this.controller.show(WindowInsetsCompat.Type.systemBars());
        }
        if (this.index != null && this.controller != null) {
            this.controller.setSystemBarsBehavior(this.index.intValue());
        }
    }
}
