package app.account;

import app.store.AccountStore;

public final class AccountSyncContinuation extends X4.c_2 {
    public String accountId;
    public x5.c_2 plan;
    public AccountStore store;
    public final AccountStore service;
    public Object result;
    public int label;

    public AccountSyncContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, and accountId, plan and store keep syncAccount's state
        // across the suspension.
        this.label |= Integer.MIN_VALUE;
        return this.service.syncAccount(null, this);
    }
}
