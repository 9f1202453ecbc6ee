/*
 * Resume state for SubscriptionRepository.refund, with two object slots and a
 * SubscriptionResponseParser slot. invokeSuspend stores the delivered value and re-enters refund
 * with this object.
 */
package app.commerce;

import X4.c_2;

public final class RefundContinuation extends c_2 {
    public Object savedFirst;
    public Object savedSecond;
    public SubscriptionResponseParser parser;
    public Object result;
    public int label;
    public final SubscriptionRepository repository;

    public RefundContinuation(SubscriptionRepository subscriptionRepository, c_2 completion) {
        super(completion);
        this.repository = subscriptionRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit on label marks this as a resumption.
        label |= Integer.MIN_VALUE;
        return repository.refund(this);
    }
}
