/*
 * Holds the suspension state for HostRepository.openStream, keeping a repository reference and a
 * name. invokeSuspend records the result and calls openStream with two null arguments and this
 * continuation.
 */
package remote.session;

/** Continuation of HostRepository.openStream. */
public final class StreamContinuation extends X4.c_2 {
    public HostRepository local;
    public String name;
    public Object value;
    public final HostRepository this$0;
    public int label;

    public StreamContinuation(HostRepository repository, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= 0x80000000;
        return this.this$0.openStream(null, null, this);
    }
}
