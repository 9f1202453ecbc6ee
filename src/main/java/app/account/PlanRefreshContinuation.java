package app.account;

import app.store.AccountStore;

public final class PlanRefreshContinuation extends X4.c_2 {
    public x5.c_2 plan;
    public AccountStore store;
    public final AccountStore service;
    public Object result;
    public int label;

    public PlanRefreshContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, and plan and store keep refreshPlans' state across the
        // suspension.
        this.label |= Integer.MIN_VALUE;
        return this.service.refreshPlans(this);
    }
}
