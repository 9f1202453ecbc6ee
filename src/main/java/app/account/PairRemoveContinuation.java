package app.account;

import app.store.AccountStore;

public final class PairRemoveContinuation extends X4.c_2 {
    public Object first;
    public Object second;
    public x5.c_2 plan;
    public AccountStore store;
    public final AccountStore service;
    public Object result;
    public int label;

    public PairRemoveContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit flags a resume, so removePair continues from first, second, plan and store
        // saved here.
        this.label |= Integer.MIN_VALUE;
        return this.service.removePair(null, null, this);
    }
}
