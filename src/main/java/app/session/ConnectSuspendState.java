/*
 * Continuation frame for SessionController.connect that holds the call's working values across
 * suspension: several profile and credential objects, transport, handle, envelope, a mutex and
 * three flags. On resume it stores the result, sets the sign bit of state and calls connect with
 * nulls, false values and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectSuspendState extends ContinuationImpl {
    public Object profileSpec;
    public Object remoteName;
    public Object sessionTag;
    public Object clientId;
    public Object token;
    public Object ticket;
    public Object origin;
    public Object transport;
    public Object handle;
    public Object envelope;
    public x5.c_2 mutex;
    public boolean restart;
    public boolean reconnect;
    public boolean keepAlive;
    public Object result;
    public int state;
    public final SessionController owner;

    public ConnectSuspendState(SessionController owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.connect(null, false, null, null, false, false, null, this);
    }
}
