/*
 * Resume state for CommerceClient.getState. The delivered value lands in result, label gets its
 * sign bit as a resumption marker, and getState is called again with this object.
 */
package app.commerce;

import X4.c_2;

public final class EligibilityFallbackContinuation extends c_2 {
    public Object result;
    public int label;
    public final CommerceClient client;

    public EligibilityFallbackContinuation(CommerceClient commerceClient, c_2 completion) {
        super(completion);
        this.client = commerceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.client.getState(this);
    }
}
