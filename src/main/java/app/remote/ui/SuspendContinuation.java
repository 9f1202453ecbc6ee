/*
 * Records the value it is resumed with in result, sets the top bit of label, and calls session.p
 * with two nulls and itself.
 */
package app.remote.ui;

public final class SuspendContinuation extends X4.c_2 {
    public j0.o_2 savedSession;
    public Object savedFirst;
    public Object savedSecond;
    public Object result;
    public int label;
    public final j0.o_2 session;

    public SuspendContinuation(j0.o_2 session, X4.c_2 continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // ORing Integer.MIN_VALUE sets bit 31 and keeps the lower bits. For example, label 1
        // becomes -2147483647.
        this.label |= Integer.MIN_VALUE;
        return this.session.p(null, null, this);
    }
}
