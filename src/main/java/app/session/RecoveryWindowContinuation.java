/*
 * Continuation for SessionController.checkRecoveryWindow that keeps an AsyncLock and one other
 * value across a suspension. When resumed it saves the result, sets the sign bit of state and
 * calls checkRecoveryWindow with itself as the only argument.
 */
package app.session;

import app.sync.AsyncLock;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecoveryWindowContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public Object L$0;
    public AsyncLock mutex;

    public RecoveryWindowContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.checkRecoveryWindow(this);
    }
}
