package app.remote.ui;

import android.content.Context;

/**
 * Supplies a label either by index during composition or from a Context.
 */
public interface LabelProvider {
    String labelAt(int i, q0.o_2 composer);

    String labelFor(Context context);
}
