/*
 * Holds the state for resuming HostRepository.startHost. invokeSuspend records the result in
 * value, sets the top bit of label and calls startHost with a null argument and this continuation.
 */
package remote.session;

/** Continuation of HostRepository.startHost. */
public final class HostContinuation extends X4.c_2 {
    public HostRepository local;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public HostContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.startHost(null, this);
    }
}
