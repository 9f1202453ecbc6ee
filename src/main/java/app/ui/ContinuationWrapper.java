/*
 * Keeps the resume state for ViewportState.runAnimation and re-enters that method with itself when
 * resumed.
 */
package app.ui;

public final class ContinuationWrapper extends X4.c_2 {
    public long J$0;
    public int label;
    public ViewportState next;
    public final ViewportState owner;
    public Object result;

    public ContinuationWrapper(ViewportState viewportState, X4.c_2 continuation) {
        super(continuation);
        this.owner = viewportState;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is ORed into label, so the lower bits that label already holds are kept.
        this.label |= Integer.MIN_VALUE;
        return this.owner.runAnimation(this);
    }
}
