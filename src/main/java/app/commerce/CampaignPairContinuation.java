/*
 * Resume state for CommerceClient.getDeviceInfo. The delivered value goes into result, then
 * getDeviceInfo is re-entered with this object and its two saved slots.
 */
package app.commerce;

import X4.c_2;

public final class CampaignPairContinuation extends c_2 {
    public Object savedFirst;
    public Object savedSecond;
    public Object result;
    public int label;
    public final CommerceClient client;

    public CampaignPairContinuation(CommerceClient commerceClient, c_2 completion) {
        super(completion);
        this.client = commerceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit in label is how the re-entered call recognises a resumption.
        label |= Integer.MIN_VALUE;
        return this.client.getDeviceInfo((String) null, this);
    }
}
