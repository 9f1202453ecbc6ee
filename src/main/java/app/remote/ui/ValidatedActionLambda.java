/*
 * Asks the view model to loadPageSettings with a tag, settings, a label and an enabled flag.
 * onSuccess runs only when that call returns true, and the result is returned as a Boolean.
 */
package app.remote.ui;

import kotlin.jvm.functions.Function0;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ValidatedActionLambda implements Function0 {
    public final ControllerViewModel viewModel;
    public final String tag;
    public final RemoteMediaTargetSettings settings;
    public final String label;
    public final boolean enabled;
    public final Function0 onSuccess;

    public ValidatedActionLambda(ControllerViewModel viewModel, String tag, RemoteMediaTargetSettings settings, String label, boolean enabled, Function0 onSuccess) {
        this.viewModel = viewModel;
        this.tag = tag;
        this.settings = settings;
        this.label = label;
        this.enabled = enabled;
        this.onSuccess = onSuccess;
    }

    @Override
    public final Object invoke() {
        ControllerViewModelCompanion companion = ControllerViewModel.Companion;
        boolean handled = this.viewModel.loadPageSettings(this.tag, this.settings, this.label, this.enabled);
        // When the result is false, onSuccess is skipped, and false is still returned so the
        // caller can see the outcome.
        if (handled) {
            this.onSuccess.invoke();
        }
        return Boolean.valueOf(handled);
    }
}
