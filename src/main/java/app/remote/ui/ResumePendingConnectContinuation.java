/*
 * Continuation frame for ControllerViewModel.resumePendingConnect. It records the owner, the last
 * resumption result and a label, and on resumption calls that function again with itself so the
 * pending connect can continue.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumePendingConnectContinuation extends ContinuationImpl {
    public ControllerViewModel savedModel;
    public String savedText;
    public ConnectionOperationToken savedToken;
    public Object result;
    /**
     * Suspend state-machine label; it is ORed with the sign bit before each re-entry.
     */
    public int label;
    public final ControllerViewModel owner;

    public ResumePendingConnectContinuation(ControllerViewModel controllerViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.owner = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.resumePendingConnect(this.owner, null, null, this);
    }
}
