/*
 * Holds the suspension state for HostRepository.setupSession, keeping a second repository
 * reference, sessionId and name. invokeSuspend stores the incoming value in result, then calls
 * setupSession with six nulls and itself.
 */
package remote.session;

/** Continuation of HostRepository.setupSession. */
public final class SessionSetupContinuation extends X4.c_2 {
    public HostRepository backup;
    public String sessionId;
    public String name;
    public Object result;
    public final HostRepository this$0;
    public int label;

    public SessionSetupContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return this.this$0.setupSession(null, null, null, null, null, null, this);
    }
}
