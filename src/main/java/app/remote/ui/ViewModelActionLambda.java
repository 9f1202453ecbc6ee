/*
 * Runs the supplied action and then resets the view model's session, always in that order; both
 * mode branches are identical. If action throws, resetSession is never reached. Keep the order if
 * anything is added between the two calls.
 */
package app.remote.ui;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ViewModelActionLambda implements Function0 {
    public final int mode;
    public final Function0 action;
    public final ControllerViewModel viewModel;

    public ViewModelActionLambda(Function0 action, ControllerViewModel viewModel, int mode) {
        this.mode = mode;
        this.action = action;
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.action.invoke();
                this.viewModel.resetSession();
                return Unit.INSTANCE;
            default:
                this.action.invoke();
                this.viewModel.resetSession();
                return Unit.INSTANCE;
        }
    }
}
