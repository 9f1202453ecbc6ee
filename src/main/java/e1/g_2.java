/*
 * Static wrappers, each making one ViewStructure call with its arguments passed through unchanged.
 */
package e1;

import android.os.Bundle;
import android.view.ViewStructure;

public abstract class g_2 {

    public static void e(ViewStructure structure, CharSequence s) {
        structure.setText(s);
    }

    public static void c(ViewStructure structure, CharSequence description) {
        structure.setContentDescription(description);
    }

    /**
     * Size, foreground color, background color and style go to setTextStyle in that order.
     */
    public static void f(ViewStructure structure, float size, int color, int bgColor, int style) {
        structure.setTextStyle(size, color, bgColor, style);
    }

    public static void b(ViewStructure structure, String className) {
        structure.setClassName(className);
    }

    /**
     * Position, then scroll offsets, then width and height, in setDimens order.
     */
    public static void d(ViewStructure structure, int left, int top, int scrollX, int scrollY, int width, int height) {
        structure.setDimens(left, top, scrollX, scrollY, width, height);
    }

    /**
     * Returns the structure's own extras bundle rather than a new one.
     */
    public static Bundle a(ViewStructure structure) {
        return structure.getExtras();
    }
}
