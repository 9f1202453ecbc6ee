/*
 * Continuation for SessionController.dispose. It keeps the resume result, a state label, and the
 * controller and device record across a suspension. When resumed it sets the sign bit of state and
 * calls dispose again with itself.
 */
package app.session;

import app.sync.DeviceRecord;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DisposeContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public SessionController L$0;
    public DeviceRecord record;

    public DisposeContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.dispose(this);
    }
}
