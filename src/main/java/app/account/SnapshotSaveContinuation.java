package app.account;

public final class SnapshotSaveContinuation extends X4.c_2 {
    public SignalPayload snapshot;
    public final PublicSignalSession service;
    public Object result;
    public int label;

    public SnapshotSaveContinuation(PublicSignalSession service, X4.c_2 continuation) { super(continuation); this.service = service; }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit flags a resume, so signAndSend works from this object's saved fields and
        // not from its null argument.
        this.label |= Integer.MIN_VALUE;
        return this.service.signAndSend(null, this);
    }
}
