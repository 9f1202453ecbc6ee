/*
 * Replays a RemoteScreensKt.WebViewPage call with the stored index, count and two callbacks
 * whenever it is invoked with a composer and an Integer.
 */
package app.ui;

import R4.Unit;

public final class ClickActionInvoker implements e5.Function2 {
    public final int index;
    public final int count;
    public final e5.Function0 onClick;
    public final e5.c_2 onDrag;

    /**
     * The fifth argument is accepted but not stored.
     */
    public ClickActionInvoker(int index, int count, e5.Function0 onClick, e5.c_2 onDrag, int unused) {
        this.index = index;
        this.count = count;
        this.onClick = onClick;
        this.onDrag = onDrag;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // The flag value 3073 is fixed here rather than taken from a field.
        RemoteScreensKt.WebViewPage(this.index, this.count, this.onClick, this.onDrag, composer,
                q0.d_2.updateChangedFlags(3073));
        return Unit.INSTANCE;
    }
}
