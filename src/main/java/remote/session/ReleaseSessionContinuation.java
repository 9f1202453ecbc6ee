package remote.session;

/**
 * Holds startEvlaBex's locals, phase and closing flag across suspensions; owner2 is the
 * receiver that is resumed.
 */
public final class ReleaseSessionContinuation extends X4.c_2 {

    public RemoteSession owner;
    public Object session;
    public Object config;
    public Object listener;
    public Object state;
    public Object target;
    public Object options;
    public Object tag;
    public Object extra;
    public int phase;
    public Object result;
    /**
     * Separate from the mutable owner field above, which is only saved state.
     */
    public final RemoteSession owner2;

    public boolean isClosing;
    public int resultFlags;

    public ReleaseSessionContinuation(RemoteSession owner2, X4.c_2 completion) {
        super(completion);
        this.owner2 = owner2;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        // Sign bit makes startEvlaBex resume this frame; the null arguments are replaced by
        // the saved fields.
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner2.startEvlaBex(
                null,
                null,
                null,
                null,
                false,
                null,
                this
        );
    }
}
