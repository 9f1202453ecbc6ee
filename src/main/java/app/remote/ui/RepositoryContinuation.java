/*
 * Holds the state of a suspended ReplayGuard call. On resumption it stores the result, sets the
 * sign bit of labelBits, and calls repository.resume again, passing itself.
 */
package app.remote.ui;

import app.core.coroutines.impl.ContinuationImpl;
import app.relay.ReplayGuard;

public final class RepositoryContinuation extends ContinuationImpl {

    public ReplayGuard owner;
    public PublicRelayConsentRequest request;
    public Object result;
    public int labelBits;
    public final ReplayGuard repository;

    public RepositoryContinuation(ReplayGuard repository, ContinuationImpl continuation) {
        super(continuation);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The OR keeps any lower label bits; for example, 1 becomes 0x80000001.
        this.labelBits |= Integer.MIN_VALUE;
        return repository.resume(null, this);
    }
}
