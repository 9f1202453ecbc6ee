/*
 * Resume state for ReferralRepository.loadReceipt, with slots for a repository, a ReferralHelper
 * and three strings. invokeSuspend saves the delivered value, sets label's sign bit as the
 * resumption flag, and calls loadReceipt again with this object.
 */
package app.commerce;

import X4.c_2;

public final class ReceiptContinuation extends c_2 {
    public ReferralRepository savedRepository;
    public String firstValue;
    public ReferralHelper helper;
    public String secondValue;
    public String thirdValue;
    public Object result;
    public int label;
    public final ReferralRepository repository;

    public ReceiptContinuation(ReferralRepository referralRepository, c_2 completion) {
        super(completion);
        this.repository = referralRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        return repository.loadReceipt(null, this);
    }
}
