/*
 * Continuation for SessionController.openChannel that keeps the owner, an AccessGrant, a
 * KernelChannel and a long across a suspension. When resumed it records the result, sets the sign
 * bit of state and calls openChannel with 0L, false and itself.
 */
package app.session;

import app.evlabex.AccessGrant;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OpenChannelContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final SessionController controller;

    public SessionController owner;
    public AccessGrant grant;
    public KernelChannel channel;
    public long J$0;

    public OpenChannelContinuation(SessionController controller, ContinuationImpl $completion) {
        super($completion);
        this.controller = controller;
    }

    @Override
    public Object invokeSuspend(Object $result) {
        this.result = $result;
        this.state = this.state | Integer.MIN_VALUE;
        return controller.openChannel(0L, false, this);
    }
}
