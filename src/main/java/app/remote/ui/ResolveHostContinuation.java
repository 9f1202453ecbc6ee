/*
 * Resume state for PublicHostResolver.resolvePublicHost. invokeSuspend stores the value, sets the
 * top bit of label, and calls that static method with four null arguments and this object.
 */
package app.remote.ui;

import java.util.List;

public final class ResolveHostContinuation extends X4.c_2 {
    public String hostId;
    public String hostName;
    public List<String> capabilities;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        label |= Integer.MIN_VALUE;
        return PublicHostResolver.resolvePublicHost(null, null, null, null, this);
    }

    public ResolveHostContinuation(V4.d_2 continuation) {
        super(continuation);
    }
}
