/*
 * Saves the state of HostRepository.exchangeKey across suspensions, with password, email, name and
 * state strings in named fields. invokeSuspend re-enters exchangeKey with five null arguments and
 * this continuation.
 */
package remote.session;

/** Continuation of HostRepository.exchangeKey. */
public final class KeyContinuation extends X4.c_2 {
    public HostRepository local;
    public String password;
    public String email;
    public String name;
    public String state;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public KeyContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.exchangeKey(null, null, null, null, null, this);
    }
}
