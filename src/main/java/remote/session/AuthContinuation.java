/*
 * Keeps the state of HostRepository.authenticate across suspensions, including a repository
 * reference and an IdentityJsonStore. invokeSuspend stores the delivered result and calls
 * authenticate again with this object.
 */
package remote.session;

import app.common.IdentityJsonStore;

/** Continuation of HostRepository.authenticate. */
public final class AuthContinuation extends X4.c_2 {
    public HostRepository local;
    public IdentityJsonStore store;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public AuthContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // The OR sets only the top bit of label and leaves its lower bits as they were.
        // authenticate then gets null as its first argument.
        this.label |= 0x80000000;
        return this.this$0.authenticate(null, this);
    }
}
