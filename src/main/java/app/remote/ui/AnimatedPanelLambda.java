/*
 * Holds the nine arguments for AppBarComponents.showAnimatedPanel and makes that call each time
 * its two-argument invoke runs. The first invoke argument is passed on as the composer.
 */
package app.remote.ui;

import java.util.List;

public final class AnimatedPanelLambda implements e5.e_2 {
    public final boolean visible;
    public final boolean expanded;
    public final float startOffset;
    public final float endOffset;
    public final float cornerRadius;
    public final e5.a_2 onDismiss;
    public final List items;
    public final e5.a_2 onConfirm;
    public final e5.c_2 onItemSelected;

    public AnimatedPanelLambda(boolean visible, boolean expanded, float startOffset, float endOffset, float cornerRadius, e5.a_2 onDismiss, List items, e5.a_2 onConfirm, e5.c_2 onItemSelected, int changedFlags) {
        this.visible = visible;
        this.expanded = expanded;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.cornerRadius = cornerRadius;
        this.onDismiss = onDismiss;
        this.items = items;
        this.onConfirm = onConfirm;
        this.onItemSelected = onItemSelected;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        // The flags passed on come from q0.d_2.e0 with a fixed constant, not from the second
        // argument or from the constructor's changedFlags, which is not stored. The second
        // argument must be a Number or the cast throws ClassCastException.
        int changed = q0.d_2.e0(12779521);
        AppBarComponents.showAnimatedPanel(this.visible, this.expanded, this.startOffset, this.endOffset, this.cornerRadius, this.onDismiss, this.items, this.onConfirm, this.onItemSelected, composer, changed);
        return R4.A_2.a;
    }
}
