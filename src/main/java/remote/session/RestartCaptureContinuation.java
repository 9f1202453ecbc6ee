/*
 * Suspension frame for RemoteSession.switchCaptureSource that keeps the session and a mode; on
 * resume it stores the result, sets the sign bit of resultFlags and calls switchCaptureSource with
 * placeholder nulls, 0L and false.
 */
package remote.session;

public final class RestartCaptureContinuation extends X4.c_2 {

    public RemoteSession session;
    public Object result;
    public final RemoteSession owner;

    public int resultFlags;
    public int mode;

    public RestartCaptureContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.switchCaptureSource(
                null,
                null,
                0L,
                false,
                this
        );
    }
}
