/*
 * Resume state for CommerceClient.validateToken. invokeSuspend records the delivered value and
 * calls validateToken again with this object, which keeps a saved client and token.
 */
package app.commerce;

import X4.c_2;

public final class CampaignContinuation extends c_2 {
    public CommerceClient savedClient;
    public String savedToken;
    public Object result;
    public int label;
    public final CommerceClient client;

    public CampaignContinuation(CommerceClient commerceClient, c_2 completion) {
        super(completion);
        this.client = commerceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Setting the sign bit marks this as a resumption rather than a first call.
        label |= Integer.MIN_VALUE;
        return client.validateToken((String) null, false, this);
    }
}
