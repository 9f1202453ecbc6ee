/*
 * Resume state for PaymentRepository.revokeEntitlement. invokeSuspend keeps the delivered value in
 * result, then calls revokeEntitlement again with a null argument and this object.
 */
package app.commerce;

import V4.d_2;
import X4.c_2;

public final class EntitlementRevokeContinuation extends c_2 {
    public Object result;
    public int label;
    public final PaymentRepository repository;

    public EntitlementRevokeContinuation(PaymentRepository paymentRepository, d_2 completion) {
        super(completion);
        this.repository = paymentRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit distinguishes this resumption from a fresh call.
        label |= Integer.MIN_VALUE;
        return repository.revokeEntitlement(null, this);
    }
}
