package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.RemoteSession;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation subclass for ControllerViewModel.loadMediaList
public final class NoticeUpdateContinuation extends ContinuationImpl {
    public Object suspendResult;
    public ControllerViewModel controller;
    public String label;
    public boolean enabled;
    public List items;
    public RemoteSession request;
    public int label2;
    public Object result;

    public NoticeUpdateContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit so that loadMediaList treats this call as a resume of this frame
        // rather than a fresh call.
        label2 |= 0x80000000;
        return ControllerViewModel.loadMediaList(null, null, null, null, false, this);
    }
}
