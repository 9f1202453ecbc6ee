/*
 * Keeps seven strings (email, password, name, state, railType, status, ufrag) plus a repository
 * reference, so HostRepository.submitOffer can resume. invokeSuspend re-enters submitOffer with
 * eight null arguments and this continuation.
 */
package remote.session;

/** Continuation of HostRepository.submitOffer. */
public final class OfferContinuation2 extends X4.c_2 {
    public HostRepository local;
    public String email;
    public String password;
    public String name;
    public String state;
    public String railType;
    public String status;
    public String ufrag;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public OfferContinuation2(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.submitOffer(null, null, null, null, null, null, null, null, this);
    }
}
