package app.account;

import app.store.AccountStore;

public final class DeviceRegisterContinuation extends X4.c_2 {
    public x5.c_2 plan;
    public AccountStore store;
    public String accountId;
    public final AccountStore service;
    public Object result;
    public int label;

    public DeviceRegisterContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit flags a resume, so registerDevice continues from plan, store and accountId
        // saved here.
        this.label |= Integer.MIN_VALUE;
        return this.service.registerDevice(null, this);
    }
}
