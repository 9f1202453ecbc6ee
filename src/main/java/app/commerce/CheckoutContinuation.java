/*
 * Resume state for SubscriptionRepository.checkout. invokeSuspend saves the delivered value and
 * re-enters checkout with two nulls and this object, which keeps no locals of its own.
 */
package app.commerce;

import X4.c_2;

public final class CheckoutContinuation extends c_2 {
    public Object result;
    public int label;
    public final SubscriptionRepository repository;

    public CheckoutContinuation(SubscriptionRepository subscriptionRepository, c_2 completion) {
        super(completion);
        this.repository = subscriptionRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Flags a resumption through label's sign bit before re-entry.
        label |= Integer.MIN_VALUE;
        return repository.checkout(null, null, this);
    }
}
