/*
 * Holds one shared w_2, built once at class load from c_2.d.
 */
package e;

import q0.w_2;

public abstract class h_2 {

    public static final w_2 a;

    static {
        a = new w_2(c_2.d);
    }
}
