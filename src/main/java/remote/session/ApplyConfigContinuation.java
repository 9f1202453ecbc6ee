/*
 * Holds RemoteSession.applyConfig's locals while it is suspended: session, SDP parameters, old and
 * new configs, listener, options, retry and suspend flags and a timeout. invokeSuspend stores the
 * resumed value, sets the sign bit of resultFlags and calls applyConfig again.
 */
package remote.session;

import connection.SdpParams;

public final class ApplyConfigContinuation extends X4.c_2 {

    public RemoteSession session;
    public Object source;
    public Object config;
    public SdpParams sdpParams;
    public Object target;
    public Object result;
    public Object listener;
    public Object options;
    public Object extra;
    public Object tag;
    public Object newConfig;
    public Object oldConfig;
    public final RemoteSession owner;

    public boolean isSuspended;
    public long timeout;
    public boolean isRetry;

    public int resultFlags;

    public ApplyConfigContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        // Only this frame carries information; every other argument is null or false.
        return this.owner.applyConfig(
                null,
                null,
                null,
                false,
                null,
                false,
                null,
                this
        );
    }
}
