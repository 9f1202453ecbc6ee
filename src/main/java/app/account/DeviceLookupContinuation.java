package app.account;

import app.store.AccountStore;

public final class DeviceLookupContinuation extends X4.c_2 {
    public x5.a_2 device;
    public String accountId;
    public AccountSessionTransitions request;
    public AccountStore store;
    public final AccountStore service;
    public Object result;
    public int label;

    public DeviceLookupContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume. device, accountId, request and store carry lookupDevice's
        // state across the suspension.
        this.label |= Integer.MIN_VALUE;
        return this.service.lookupDevice(null, this);
    }
}
