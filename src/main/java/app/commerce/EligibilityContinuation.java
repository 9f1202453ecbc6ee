/*
 * Resume state for CommerceClient.getCurrentToken. invokeSuspend stores the delivered value, sets
 * the sign bit of label to mark a resumption, and re-enters getCurrentToken with this object.
 */
package app.commerce;

import X4.c_2;

public final class EligibilityContinuation extends c_2 {
    public Object result;
    public int label;
    public final CommerceClient client;

    public EligibilityContinuation(CommerceClient commerceClient, c_2 completion) {
        super(completion);
        this.client = commerceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.client.getCurrentToken(this);
    }
}
