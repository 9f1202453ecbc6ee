/*
 * Node whose x0 runs a ConnectionStatsCoroutine through x.i and reports either the suspension
 * marker or unit. k records that coordinates have arrived. K0 uses that flag and the node's m flag
 * before computing a rectangle, so it yields null until both are set. q returns one object shared
 * by every instance.
 */
package e0;

import C0.p_2;

import app.remote.ui.ConnectionStatsCoroutine;

import a1.b0_2;
import a1.r0_2;
import a1.w_2;

import p5.x;

public final class f extends p_2 implements a_2, w_2, r0_2 {

    /**
     * Shared by all instances and returned from q.
     */
    public static final c2.c_2 p = new c2.c_2(1);
    public Z.i_2 n;
    public boolean o;

    @Override
    public final boolean z0() {
        return false;
    }

    @Override
    public final void k(Y0.p_2 coordinates) {
        // Stays true once set; K0 checks it on every call.
        this.o = true;
    }

    @Override
    public final Object q() {
        return p;
    }

    @Override
    public final Object x0(b0_2 childCoordinates, e5.a_2 boundsProvider, X4.c_2 continuation) {
        Object result = x.i(
                new ConnectionStatsCoroutine(this, childCoordinates, boundsProvider,
                        new G2.d_2(this, childCoordinates, boundsProvider), null),
                continuation);
        // Passes the suspension marker through unchanged; any completed result is replaced by
        // unit.
        return result == W4.a_2.COROUTINE_SUSPENDED
                ? result
                : R4.A_2.a;
    }

    // Bounds from the provider, moved by the child's position relative to this node;
    // null until the node is attached and placed.
    public static final I0.d_2 K0(
            f node, b0_2 childCoordinates, e5.a_2 boundsProvider) {
        if (!node.m || !node.o) {
            return null;
        }
        b0_2 ownCoordinates = a1.f.u(node);
        // The child's coordinates are used only while its T0() node has m set.
        b0_2 coordsToUse = childCoordinates.T0().m ? childCoordinates : null;
        if (coordsToUse == null) {
            return null;
        }
        // The provider is called only after all the attachment checks pass.
        I0.d_2 localRect = (I0.d_2) boundsProvider.invoke();
        if (localRect == null) {
            return null;
        }
        // L gives the child's rectangle in this node's space; its top-left (a, b) is the offset
        // applied next, e.g. a child at (10, 20) moves a provider rect (0, 0, 50, 50) to (10, 20,
        // 60, 70).
        I0.d_2 relativeBounds = ownCoordinates.L(coordsToUse, false);
        return localRect.h(S0.c_2.d(relativeBounds.a, relativeBounds.b));
    }
}
