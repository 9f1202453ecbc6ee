/*
 * Implements x0 by shifting the provider's rectangle by the coordinates' offset and asking the
 * Android view that hosts node a to show it on screen.
 */
package e0;

import a1.b0_2;
import a1.m_2;

import android.graphics.Rect;
import android.view.View;

public final class g_2 implements a_2 {
    public final m_2 a;

    public g_2(m_2 node) {
        this.a = node;
    }

    @Override
    public final Object x0(b0_2 coordinates, e5.a_2 boundsProvider, X4.c_2 continuation) {
        View view = a1.f.x(this.a);
        // O(0L) maps the local origin to an offset that is then added to the provider's rectangle.
        long offsetFromRoot = coordinates.O(0L);
        I0.d_2 rectToUse = (I0.d_2) boundsProvider.invoke();
        I0.d_2 requestRect = null;
        if (rectToUse != null) {
            requestRect = rectToUse.h(offsetFromRoot);
        }
        if (requestRect != null) {
            // The int casts drop each edge's fraction, e.g. 10.7 becomes 10; immediate is false.
            view.requestRectangleOnScreen(new Rect((int) requestRect.a, (int) requestRect.b, (int) requestRect.c, (int) requestRect.d), false);
        }
        // Never suspends; a null provider rect just skips the request.
        return R4.A_2.a;
    }
}
