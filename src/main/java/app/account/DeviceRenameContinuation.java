package app.account;

import app.store.AccountStore;

public final class DeviceRenameContinuation extends X4.c_2 {
    public x5.c_2 plan;
    public AccountStore store;
    public String accountId;
    public String deviceId;
    public final AccountStore service;
    public Object result;
    public int label;

    public DeviceRenameContinuation(AccountStore service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit flags a resume, so renameDevice continues from plan, store, accountId and
        // deviceId saved here.
        this.label |= Integer.MIN_VALUE;
        return this.service.renameDevice(null, null, this);
    }
}
