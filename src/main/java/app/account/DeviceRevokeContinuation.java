package app.account;

import app.store.AccountStore;

public final class DeviceRevokeContinuation extends X4.c_2 {
    public Object first;
    public Object second;
    public AccountStore store;
    public final AccountStore service;
    public Object result;
    public int label;

    public DeviceRevokeContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, and first, second and store keep revokeDevice's state
        // across it.
        this.label |= Integer.MIN_VALUE;
        return this.service.revokeDevice(null, this);
    }
}
