/*
 * Continuation frame for ControllerViewModel.connectOverRelay. It records the owning view model,
 * the latest resumption result and a state-machine label. On resumption it calls connectOverRelay
 * again, passing itself, so the suspended call can carry on from its saved label.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectOverRelayContinuation extends ContinuationImpl {
    public ControllerViewModel savedModel;
    public String savedText;
    public ConnectionOperationToken savedToken;
    public Object savedFirst;
    public Object savedSecond;
    public long savedLong;
    public boolean savedFlag;
    public int savedInt;
    public Object result;
    /**
     * Position in the suspend function's state machine. invokeSuspend sets its sign bit before
     * each re-entry.
     */
    public int label;
    public final ControllerViewModel owner;

    public ConnectOverRelayContinuation(ControllerViewModel controllerViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.owner = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        // The result of the re-entered call is returned directly to the coroutine machinery that
        // resumed this frame.
        return ControllerViewModel.connectOverRelay(this.owner, null, null, 0L, this);
    }
}
