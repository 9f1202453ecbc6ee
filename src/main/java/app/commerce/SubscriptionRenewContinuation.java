/*
 * Resume state for PaymentRepository.renewSubscription. The delivered value is stored in result,
 * label's sign bit flags the resumption, and renewSubscription is re-entered with this object.
 */
package app.commerce;

import X4.c_2;

public final class SubscriptionRenewContinuation extends c_2 {
    public Object result;
    public int label;
    public final PaymentRepository repository;

    public SubscriptionRenewContinuation(PaymentRepository paymentRepository, c_2 completion) {
        super(completion);
        this.repository = paymentRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        return repository.renewSubscription(this);
    }
}
