/*
 * Suspension frame for RemoteSession.activateVideoSource that keeps the session, the connect
 * result and the capture source between pauses.
 */
package remote.session;

import com.obdavan.remote.controller.remote.RemoteCaptureSource;

public final class ConnectSourceContinuation extends X4.c_2 {

    public RemoteSession session;
    public Object result;
    public final RemoteSession owner;

    public PublicBootstrapRevealContext connectResult;
    public RemoteCaptureSource captureSource;
    public int resultFlags;

    public ConnectSourceContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        // The resumed value must be saved before re-entry, because activateVideoSource is called
        // with only two nulls and this frame.
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.activateVideoSource(
                null,
                null,
                this
        );
    }
}
