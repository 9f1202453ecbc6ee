package e;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.P_2;

import b1.j0_2;

import com.obdavan.remote.controller.MainActivity;

/**
 * Reuses the composition view already placed under the content root; otherwise
 * creates a new one, attaches the view-tree owners to the decor view if missing
 * and sets it as the content view.
 */
public abstract class f {

    /**
     * -2 is WRAP_CONTENT, so the new content view wraps its content in both directions.
     */
    public static final ViewGroup.LayoutParams a =
            new ViewGroup.LayoutParams(-2, -2);

    public static void a(MainActivity activity, y0.a_2 content) {
        View existing = ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .getChildAt(0);
        j0_2 existingView = existing instanceof j0_2 ? (j0_2) existing : null;

        if (existingView != null) {
            // Both paths clear the parent composition context before setContent, so reused and new
            // views start the same way.
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }

        j0_2 newView = new j0_2(activity);
        newView.setParentCompositionContext(null);
        newView.setContent(content);

        View decor = activity.getWindow().getDecorView();
        // Each owner is set only when missing, so owners already on the decor view are kept.
        if (P_2.d(decor) == null) P_2.i(decor, activity);
        if (P_2.e(decor) == null) P_2.j(decor, activity);
        if (z.c_2.F(decor) == null) z.c_2.a0(decor, activity);

        // Set last, once the decor view has all three owners.
        activity.setContentView(newView, a);
    }
}
