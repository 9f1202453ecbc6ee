/*
 * Resume object for ControllerViewModel.connectWithRetry. Its many fields are not written in this
 * class; invokeSuspend writes only result and state before passing this object back in.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import java.time.Instant;
import java.util.List;

public final class RemoteSessionContinuation extends X4.c_2 {
    public Object firstState;
    public Object secondState;
    public List items;
    public Object lastResult;
    public e5.c_2 callback;
    public Instant timestamp;
    public List entries;
    public String label;
    public app.account.AccountPublicSummary settings;
    public String code;
    public ControllerViewModel sessionModel;
    public boolean flag;
    public Object result;
    public final ControllerViewModel controller;
    public int state;

    public RemoteSessionContinuation(ControllerViewModel model, X4.c_2 continuation) {
        super(continuation);
        this.controller = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        ControllerViewModelCompanion companion = ControllerViewModel.Companion;
        // Calls connectWithRetry with null or false in every argument position except the last,
        // which is this object.
        return controller.connectWithRetry(null, null, null, false, null, this);
    }
}
