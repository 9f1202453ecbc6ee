/*
 * Suspension frame for RemoteSession.sendFrame that keeps the data channel and byte payload; on
 * resume it stores the result, sets resultFlags' sign bit and re-enters sendFrame with two nulls.
 */
package remote.session;

import org.webrtc.DataChannel;

public final class SendDataContinuation extends X4.c_2 {

    public DataChannel channel;
    public byte[] data;
    public Object result;
    public int resultFlags;
    public final RemoteSession owner;

    public SendDataContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.sendFrame(
                null,
                null,
                this
        );
    }
}
