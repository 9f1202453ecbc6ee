package app.remote.ui

import androidx.compose.runtime.Composer
import app.ui.ThemeColors

/** Compose content: a row list (mode 0), or a label/value pair laid out by the available width (mode 1). */
@Suppress("UNCHECKED_CAST")
internal class ChoiceLayoutLambda : Function3<Any?, Any?, Any?, Unit> {
    /**
     * The fields mean different things per mode. In mode 0 first is rows, second is pick and scale
     * is chrome; in mode 1 first is the title and second is the value text.
     */
    private var mode: Int = 0;
    private var first: Any?;
    private var scale: Float;
    private var second: Any?;

    constructor(rows: List<Any?>, chrome: Float, pick: (Any?) -> Any?) {
        this.mode = 0; this.first = rows; this.scale = chrome; this.second = pick;
    }

    /**
     * The close argument becomes the value text shown next to or under the title. A scale above
     * 1.2 forces the stacked layout.
     */
    constructor(inset: Float, title: String, close: String) {
        this.mode = 1; this.scale = inset; this.first = title; this.second = close;
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (mode) {
            0 -> {
                val rows = first as List<Any?>;
                val chrome = scale;
                val pick = second as (Any?) -> Any?;
                // This mode reads only p2, as the composer. p1 and p3 are ignored.
                AppBarComponents.showRowList(
                    rows,
                    androidx.compose.foundation.layout.d_2.n(C0.n_2.a, chrome),
                    null,
                    pick,
                    p2 as Composer,
                    0,
                    4,
                )
            }

            1 -> {
                val scope = p1 as androidx.compose.foundation.layout.b_2;
                val composer = p2 as Composer;
                val changed = (p3 as Number).toInt();
                // If bits 0x6 of changed are clear, they are filled with 4 or 2 depending on
                // composer.h(scope); otherwise changed is kept as is. With changed 0 and h true,
                // dirty is 4.
                val dirty = if (changed and 6 == 0) changed or (if (composer.h(scope)) 4 else 2) else changed;
                // The body is skipped only when dirty masked with 0x13 is exactly 18 (bits 0x10
                // and 0x2 set, 0x1 clear) and composer.F() is true. With dirty 4 this test fails
                // and the body runs.
                if (dirty and 0x13 == 18 && composer.F()) {
                    composer.T();
                } else {
                    val modifier = C0.n_2.a;
                    // Side by side when there is room and the font is not scaled up; stacked otherwise.
                    if (scope.c().compareTo(360f) >= 0 && !(scale > 1.2f)) {
                        // A width of exactly 360 counts as room, and a scale of exactly 1.2 still
                        // gets this side-by-side layout. Keep the two constants passed to Z
                        // distinct.
                        composer.Z(-1533770602);
                        val alignment = C0.b_2.k;
                        val title = first as String;
                        val value = second as String;
                        val measurePolicy = b0.g0_2.b(b0.i_2.a, alignment, composer, 48);
                        // Read before the node is emitted, so the comparison below uses the value
                        // from before this pass.
                        val hash = composer.P;
                        val locals = composer.o();
                        val materialized = C0.a_2.c(modifier, composer);
                        val factory = a1.j_2.b;
                        composer.d0();
                        if (composer.O) {
                            composer.n(factory);
                        } else {
                            composer.m0();
                        }
                        // Both branches apply their setters in the same order: measure policy,
                        // locals, hash (only when needed), then modifier.
                        q0.d_2.a0(a1.j_2.f, measurePolicy, composer);
                        q0.d_2.a0(a1.j_2.e, locals, composer);
                        val hashSetter = a1.j_2.g;
                        // The hash setter runs when O is set or when the stored value differs from
                        // the hash read above.
                        if (composer.O || composer.O() != hash) {
                            ComposeOutlines.setCompositeHash(hash, composer, hash, hashSetter);
                        }
                        q0.d_2.a0(a1.j_2.d, materialized, composer);
                        val labelColor = ThemeColors.labelText;
                        val labelSize = a.a_2.G(14);
                        val rowScope = b0.j0_2.a;
                        // The fractions 0.45 and 0.55 add up to 1, so the title and value share
                        // the row. On a width of 400 that is 180 and 220.
                        n0.o1_2.b(
                            title,
                            androidx.compose.foundation.layout.c_2.l(rowScope.b(modifier, 0.45f, true), 0.0f, 0.0f, 12f, 0.0f, 11),
                            labelColor, labelSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 3456, 0, 131056,
                        );
                        val valueColor = ThemeColors.valueText;
                        val valueSize = a.a_2.G(15);
                        n0.o1_2.b(
                            value, rowScope.b(modifier, 0.55f, true), valueColor, valueSize, null, null, null, 0L, null,
                            u1.i_2(6), 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 130544,
                        );
                        // Both branches end with s(true) and then s(false), paired with the d0 and
                        // Z calls opened earlier in the branch.
                        composer.s(true);
                        composer.s(false);
                    } else {
                        composer.Z(-1534019067);
                        // Puts 5 units of space between the stacked title and value.
                        val arrangement = b0.i_2.h(5f);
                        val title = first as String;
                        val value = second as String;
                        val measurePolicy = b0.s_2.a(arrangement, C0.b_2.m, composer, 6);
                        val hash = composer.P;
                        val locals = composer.o();
                        val materialized = C0.a_2.c(modifier, composer);
                        val factory = a1.j_2.b;
                        composer.d0();
                        if (composer.O) {
                            composer.n(factory);
                        } else {
                            composer.m0();
                        }
                        q0.d_2.a0(a1.j_2.f, measurePolicy, composer);
                        q0.d_2.a0(a1.j_2.e, locals, composer);
                        val hashSetter = a1.j_2.g;
                        if (composer.O || composer.O() != hash) {
                            ComposeOutlines.setCompositeHash(hash, composer, hash, hashSetter);
                        }
                        q0.d_2.a0(a1.j_2.d, materialized, composer);
                        // The stacked texts get no modifier, unlike the weighted ones in the row
                        // branch.
                        n0.o1_2.b(
                            title, null, ThemeColors.labelText, a.a_2.G(14), null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 3456, 0, 131058,
                        );
                        n0.o1_2.b(
                            value, null, ThemeColors.valueText, a.a_2.G(15), null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 3456, 0, 131058,
                        );
                        composer.s(true);
                        composer.s(false);
                    }
                }
            }
        }
    }
}
