/*
 * Resume state for PaymentRepository.resolveProvider, with savedValue holding a string.
 * invokeSuspend keeps the delivered value, sets label's sign bit to mark a resumption, and
 * re-enters resolveProvider with this object.
 */
package app.commerce;

import X4.c_2;

public final class ProviderContinuation extends c_2 {
    public String savedValue;
    public Object result;
    public int label;
    public final PaymentRepository repository;

    public ProviderContinuation(PaymentRepository paymentRepository, c_2 completion) {
        super(completion);
        this.repository = paymentRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        return repository.resolveProvider(null, null, this);
    }
}
