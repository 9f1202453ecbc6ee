/*
 * Resume state for SessionTokenManager.renew, with slots for three saved objects, a string and
 * three handlers. invokeSuspend records the delivered value and re-enters renew with four nulls
 * and this object.
 */
package app.commerce;

import X4.c_2;

public final class RenewalContinuation extends c_2 {
    public Object savedFirst;
    public Object savedSecond;
    public e5.c_2 firstHandler;
    public e5.c_2 secondHandler;
    public e5.e_2 pairHandler;
    public String savedText;
    public Object savedThird;
    public Object result;
    public int label;
    public final SessionTokenManager manager;

    public RenewalContinuation(SessionTokenManager sessionTokenManager, c_2 completion) {
        super(completion);
        this.manager = sessionTokenManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit of label tells renew this is a resumption.
        label |= Integer.MIN_VALUE;
        return manager.renew(null, null, null, null, this);
    }
}
