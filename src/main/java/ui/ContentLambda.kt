/*
 * One three-argument function object whose kind selects one of five bodies; arg0 carries the
 * single captured input, which each body casts to its own type. Kinds 0, 2, 4 and the default take
 * a value, a composer and an int, and open with Z and a fixed key. Each keeps the value read back
 * through O unless O returns the shared empty marker or a change check (h or j) is true; then it
 * builds a new value, stores it with j0, and ends with s(false). Kinds 1 and 3 measure p2 with the
 * constraints from p3 and report the placeable's size through l. Kind 4 creates a kind-3 instance
 * over its state object, whose f field kind 3 reads.
 */
package ui

import android.view.MotionEvent
import C0.q_2
import U0.w_2
import Y0.F_2
import Y0.I_2
import b0.o0_2
import b1.k0_2
import h0.h0_2
import h0.p0_2
import j1.K_2
import l0.J_2
import q0.E0_2
import q0.N_2
import q0.T_2

class ContentLambda(
    val kind: Int,
    val arg0: Any?
) : (Any?, Any?, Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val empty = q0.l_2.a
        return when (kind) {
            // The w_2 object is built once and kept; each call only swaps in the current callback
            // from arg0 as a, then clears b and the b of that b.
            0 -> {
                p1 as q_2
                val composer = p2 as q0.o_2
                (p3 as Number).toInt()
                composer.Z(374375707)
                var remembered = composer.O()
                if (remembered === empty) {
                    remembered = w_2()
                    composer.j0(remembered)
                }
                val filter = remembered as w_2
                filter.a = arg0 as (MotionEvent) -> Boolean
                filter.b?.b = null
                filter.b = null
                composer.s(false)
                filter
            }
            1 -> {
                val scope = p1 as I_2
                // The constraints are used unchanged, and the placeable's a_5 and b go to l as the
                // reported size, along with arg0 wrapped by C0.v_2.
                val placeable = (p2 as F_2).q((p3 as v1.a_2).a)
                val width = placeable.a_5
                val height = placeable.b
                val source = arg0 as V.B_2
                scope.l(width, height, emptyMap(), C0.v_2(placeable, 11, source))
            }
            2 -> {
                p1 as q_2
                val composer = p2 as q0.o_2
                (p3 as Number).toInt()
                composer.Z(-1415685722)
                val source = arg0 as o0_2
                val changed = composer.h(source)
                var remembered = composer.O()
                // A new b0.S_2 is built only when h reports arg0 changed or nothing is stored yet,
                // so an unchanged arg0 keeps the earlier instance.
                if (changed || remembered === empty) {
                    remembered = b0.S_2(source)
                    composer.j0(remembered)
                }
                val modifier = remembered as b0.S_2
                composer.s(false)
                modifier
            }
            3 -> {
                val scope = p1 as I_2
                val measurable = p2 as F_2
                val constraints = (p3 as v1.a_2).a
                // The packed value holds the minimum width in the high and the minimum height in the low 32 bits.
                val minSize = (arg0 as p0_2).f
                // Example: minSize (120 shl 32) or 48 gives 120 from the high half and 48 from the
                // low half. Each half goes to S5.d_2.B with two bounds read from the incoming
                // constraints, and the results form the new constraints the child is measured
                // with.
                val placeable = measurable.q(
                    v1.a_2.a(
                        constraints,
                        S5.d_2.B((minSize shr 32).toInt(), v1.a_2.j(constraints), v1.a_2.h(constraints)),
                        0,
                        S5.d_2.B((minSize and 0xffffffffL).toInt(), v1.a_2.i(constraints), v1.a_2.g(constraints)),
                        0,
                        10
                    )
                )
                scope.l(placeable.a_5, placeable.b, emptyMap(), G0.i_2(placeable, 10))
            }
            // Kind 4 reads three values through m with k0_2 keys. It caches the style resolved
            // against layoutDirection and the font looked up from it, rebuilding each only when
            // its own inputs report a change.
            4 -> {
                p1 as q_2
                val composer = p2 as q0.o_2
                (p3 as Number).toInt()
                composer.Z(1582736677)
                val density = composer.m(k0_2.f) as v1.b_2
                val fontResolver = composer.m(k0_2.i) as o1.d_2
                val layoutDirection = composer.m(k0_2.l) as v1.k_2
                val style = arg0 as K_2
                val styleChanged = composer.h(style) or composer.h(layoutDirection)
                var rememberedStyle = composer.O()
                if (styleChanged || rememberedStyle === empty) {
                    rememberedStyle = K2.f.s0(style, layoutDirection)
                    composer.j0(rememberedStyle)
                }
                val resolvedStyle = rememberedStyle as K_2
                val fontChanged = composer.h(fontResolver) or composer.h(resolvedStyle)
                var rememberedFont = composer.O()
                if (fontChanged || rememberedFont === empty) {
                    val spanStyle = resolvedStyle.a
                    // Missing span fields fall back to o1.k_2.c, 0 and 1 before the lookup.
                    rememberedFont = (fontResolver as o1.e_2).b(
                        spanStyle.f,
                        spanStyle.c ?: o1.k_2.c,
                        spanStyle.d?.a ?: 0,
                        spanStyle.e?.a ?: 1
                    )
                    composer.j0(rememberedFont)
                }
                val typeface = rememberedFont as E0_2
                var rememberedState = composer.O()
                if (rememberedState === empty) {
                    val value = typeface.value
                    val state = p0_2()
                    rememberedState = state
                    state.a = layoutDirection
                    state.b = density
                    state.c = fontResolver
                    state.d = style
                    state.e = value
                    state.f = h0_2.b(style, density, fontResolver)
                    composer.j0(rememberedState)
                }
                val state = rememberedState as p0_2
                val value = typeface.value
                // layoutDirection is compared by identity and the rest by equality. Any mismatch
                // rewrites every field and recomputes f through h0_2.b, so f always matches the
                // stored inputs.
                if (layoutDirection !== state.a || density != state.b || fontResolver != state.c ||
                    resolvedStyle != state.d || value != state.e
                ) {
                    state.a = layoutDirection
                    state.b = density
                    state.c = fontResolver
                    state.d = resolvedStyle
                    state.e = value
                    state.f = h0_2.b(resolvedStyle, density, fontResolver)
                }
                // state is updated in place, so a kept kind-3 instance reads the new f at its next
                // measure; a new instance is made only when j reports a change or none is stored.
                val stateChanged = composer.j(state)
                var rememberedMeasure = composer.O()
                if (stateChanged || rememberedMeasure === empty) {
                    rememberedMeasure = ContentLambda(3, state)
                    composer.j0(rememberedMeasure)
                }
                val measure = rememberedMeasure as (I_2, F_2, v1.a_2) -> Nothing
                val modifier = androidx.compose.ui.layout.a_2.b(C0.n_2.a, measure)
                composer.s(false)
                modifier
            }
            else -> {
                val modifier = p1 as q_2
                val composer = p2 as q0.o_2
                (p3 as Number).toInt()
                val source = arg0 as l0.E_2
                composer.Z(1980580247)
                // The size holder starts at v1.j_2(0L) and is created once. The action is rebuilt
                // when j reports a new arg0, and the callback when h reports a new density. Both
                // receive the same size object, so they share one value.
                val density = composer.m(k0_2.f) as v1.b_2
                var rememberedSize = composer.O()
                if (rememberedSize === empty) {
                    rememberedSize = q0.d_2.Q(v1.j_2(0L), N_2.f)
                    composer.j0(rememberedSize)
                }
                val size = rememberedSize as T_2
                val sourceChanged = composer.j(source)
                var rememberedAction = composer.O()
                if (sourceChanged || rememberedAction === empty) {
                    rememberedAction = G0.b_2(source, 21, size)
                    composer.j0(rememberedAction)
                }
                val action = rememberedAction as () -> Unit
                val densityChanged = composer.h(density)
                var rememberedCallback = composer.O()
                if (densityChanged || rememberedCallback === empty) {
                    rememberedCallback = J_2(density, size, 1)
                    composer.j0(rememberedCallback)
                }
                val callback = rememberedCallback as (Any?) -> Unit
                val result = C0.a_2.a(modifier, V.v_2(action, 4, callback))
                composer.s(false)
                result
            }
        }
    }
}
