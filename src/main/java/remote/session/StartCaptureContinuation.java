/*
 * Suspension frame for RemoteSession.connect that keeps the session, source factory, capture
 * source, intermediate session and config results, and stateFlags between pauses. On resume it
 * stores the result, sets the sign bit of resultFlags and calls connect again.
 */
package remote.session;

import com.obdavan.remote.controller.remote.RemoteCaptureSource;

import lan.ControllerLanSession;

public final class StartCaptureContinuation extends X4.c_2 {

    public RemoteSession session;
    public ControllerLanSession sourceFactory;
    public RemoteCaptureSource captureSource;
    public Object result;
    public Object sessionResult;
    public Object configResult;
    public final RemoteSession owner;

    public int stateFlags;
    public int resultFlags;

    public StartCaptureContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        // Only this frame carries information; the three other arguments are null.
        return this.owner.connect(
                null,
                null,
                null,
                this
        );
    }
}
