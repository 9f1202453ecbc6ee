/*
 * Resume state for SessionTokenManager.link, whose savedValue keeps a string. invokeSuspend stores
 * the delivered value and re-enters link with 0, null and this object.
 */
package app.commerce;

import X4.c_2;

public final class LinkContinuation extends c_2 {
    public String savedValue;
    public Object result;
    public int label;
    public final SessionTokenManager manager;

    public LinkContinuation(SessionTokenManager sessionTokenManager, c_2 completion) {
        super(completion);
        this.manager = sessionTokenManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Sign bit set so link treats the call as a resumption.
        label |= Integer.MIN_VALUE;
        return manager.link(0, null, this);
    }
}
