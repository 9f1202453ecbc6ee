/*
 * Continuation used when ControllerViewModel.awaitResult suspends. On resume it records the
 * incoming value in data, sets the top bit of resultState and re-enters awaitResult with a null
 * first argument and this object. Any progress the call needs therefore has to be read from these
 * fields.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ModelContinuation extends ContinuationImpl {
    public int resultState;
    public final ControllerViewModel viewModel;
    public Object data;
    public p5.n_2 result;

    public ModelContinuation(ControllerViewModel viewModel, ContinuationImpl completion) {
        super(completion);
        this.viewModel = viewModel;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.data = data;
        this.resultState |= Integer.MIN_VALUE;
        return viewModel.awaitResult(null, this);
    }
}
