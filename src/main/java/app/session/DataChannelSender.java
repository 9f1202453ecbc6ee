/*
 * Wraps one WebRTC data channel for a session. sendBytes sends a byte array as a binary or text
 * buffer, and close shuts the sender. Sends and the closed flag share one lock, so a send either
 * completes before close marks the sender closed or sees the flag and returns false. startDispatch
 * launches a job on the session's scope that hands the channel to releaseChannelObserver.
 */
package app.session;

import java.nio.ByteBuffer;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import org.webrtc.DataChannel;

public final class DataChannelSender {
    public final RemoteSessionController session;
    public final DataChannel channel;
    public final Object lock = new Object();
    /**
     * Read and written only under lock. Only close sets it, and nothing resets it.
     */
    public boolean closed;

    public DataChannelSender(RemoteSessionController session, DataChannel channel) {
        this.session = session;
        this.channel = channel;
    }

    /** Launches the dispatch job on the session's scope. */
    public final void startDispatch() {
        RemoteSessionController session = this.session;
        try {
            BuildersKt.launch(session.getScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> {
                session.releaseChannelObserver(channel);
                return Unit.INSTANCE;
            });
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    public final boolean sendBytes(boolean binary, byte[] bytes) {
        synchronized (lock) {
            // Refuses without sending when closed, or when the channel is in any state but OPEN,
            // such as CONNECTING or CLOSING.
            if (closed || channel.state() != DataChannel.State.OPEN) {
                return false;
            }

            // ByteBuffer.wrap shares the array instead of copying it, so the caller's bytes are
            // what gets sent.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            DataChannel.Buffer dcBuffer = new DataChannel.Buffer(buffer, binary);
            // The channel's own result is returned, so false can also mean the channel did not
            // accept the buffer.
            return channel.send(dcBuffer);
        }
    }

    /** Marks the sender closed under the lock, so that no send starts afterwards, and closes the channel. */
    public final void close() {
        synchronized (lock) {
            closed = true;
        }
        // Runs after the lock is released. A send already inside the lock finishes before close
        // can take the lock, and any later send returns false.
        channel.close();
    }
}
