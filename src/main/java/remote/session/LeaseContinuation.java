/*
 * Holds the resumption state for HostRepository.acquireLease. invokeSuspend stores the incoming
 * result, sets the top bit of label, then calls acquireLease with six null arguments and this
 * object.
 */
package remote.session;

/** Continuation of HostRepository.acquireLease. */
public final class LeaseContinuation extends X4.c_2 {
    public HostRepository local;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public LeaseContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.acquireLease(null, null, null, null, null, null, this);
    }
}
