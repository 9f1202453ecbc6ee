/*
 * Holds the suspended state of ControllerViewModel.collectState. On resumption it records the
 * result and calls that function again with this object as its continuation.
 */
package app.remote.ui;

import app.core.coroutines.jvm.ContinuationImpl;
import app.coroutines.StateSource;
import com.obdavan.remote.controller.ControllerViewModel;

public final class CollectStateContinuation extends ContinuationImpl {
    public StateSource source;
    public int label;
    public final ControllerViewModel viewModel;
    public Object result;

    public CollectStateContinuation(ControllerViewModel var1, ContinuationImpl var2) {
        super(var2);
        this.viewModel = var1;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this continuation as resumed. The called function then reuses
        // this object rather than creating a new one.
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.collectState(this.viewModel, null, null, this);
    }
}
