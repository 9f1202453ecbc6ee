/*
 * Resume state for PaymentRepository.purchase, with slots for a repository, three strings, a map
 * and an int. invokeSuspend records the delivered value and re-enters purchase with nulls, 0 and
 * this object.
 */
package app.commerce;

import X4.c_2;

import java.util.Map;

public final class PurchaseContinuation extends c_2 {
    public PaymentRepository savedRepository;
    public String firstValue;
    public String secondValue;
    public String thirdValue;
    public Map savedMap;
    public int savedNumber;
    public Object result;
    public int label;
    public final PaymentRepository repository;

    public PurchaseContinuation(PaymentRepository paymentRepository, c_2 completion) {
        super(completion);
        this.repository = paymentRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit marks a resumption before re-entry.
        label |= Integer.MIN_VALUE;
        return repository.purchase((String) null, (String) null, (String) null, (Map) null, 0, this);
    }
}
