package app.session;

import app.json.JsonRecord;
import app.sync.AsyncLock;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for sendSignal; the peer, offer, JSON and held lock survive the suspension.
 */
public final class SendSignalContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public Object peer;
    public Object offer;
    public JsonRecord json;
    public AsyncLock mutex;

    public SendSignalContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit marks a resumed call so sendSignal continues from state.
        this.state = this.state | Integer.MIN_VALUE;
        return controller.sendSignal(null, null, null, this);
    }
}
