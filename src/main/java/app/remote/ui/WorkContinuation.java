/*
 * Holds the state of a suspended call to AttachmentUiKt.validateRelayConsent. On resumption it
 * records the result and ORs the top bit into labelBits. It then calls validateRelayConsent again
 * with two null arguments and itself as the continuation.
 */
package app.remote.ui;

import app.core.coroutines.Continuation;
import app.core.coroutines.impl.ContinuationImpl;

public final class WorkContinuation extends ContinuationImpl {

    public Object owner;
    public PublicRelayConsentRequest request;
    public Object result;
    public int labelBits;

    public WorkContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return AttachmentUiKt.validateRelayConsent(null, null, this);
    }
}
