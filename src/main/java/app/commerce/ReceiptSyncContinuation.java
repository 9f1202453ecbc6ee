/*
 * Resume state for ReferralRepository.syncReceipt, with one saved repository slot. invokeSuspend
 * records the delivered value, marks the resumption in label's sign bit, and re-enters syncReceipt
 * with this object.
 */
package app.commerce;

import X4.c_2;

public final class ReceiptSyncContinuation extends c_2 {
    public ReferralRepository savedRepository;
    public Object result;
    public int label;
    public final ReferralRepository repository;

    public ReceiptSyncContinuation(ReferralRepository referralRepository, c_2 completion) {
        super(completion);
        this.repository = referralRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        return repository.syncReceipt(this);
    }
}
