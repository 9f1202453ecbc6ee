/*
 * Single-method interface: given coordinates, a rectangle provider and a continuation, x0 returns
 * a result.
 */
package e0;

import a1.b0_2;

public interface a_2 {
    Object x0(b0_2 coordinates, e5.a_2 boundsProvider, X4.c_2 continuation);
}
