package app.account;

public final class PlanLoadContinuation extends X4.c_2 {
    public final PublicSignalSession service;
    public PublicSignalSession session;
    public Object result;
    public int label;

    public PlanLoadContinuation(PublicSignalSession service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this call as a resume from the state saved in this object.
        this.label |= Integer.MIN_VALUE;
        return this.service.beginKeyInit(this);
    }
}
