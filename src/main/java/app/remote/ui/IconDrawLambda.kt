package app.remote.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import android.graphics.RectF
import app.ui.ThemeColors

class IconDrawLambda(val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        when (caseIndex) {
            0, 1, 2, 3 -> h1.t_2.d(arg as SemanticsPropertyReceiver)
            4 -> h1.t_2.f(arg as SemanticsPropertyReceiver)
            5 -> return (arg as KeyedItem).key
            6 -> {
                val ctx = arg as DrawScope
                val value = ctx.c0(24f)
                val value2 = ctx.c0(0.5f)
                val pathFactory = J0.L_2.h()
                // Example: value 24 and value2 0.5 give f2 = 47.5. The corner square then spans
                // 0.5..47.5, and the 180°→270° quarter arc ends at x = 24.
                val path = pathFactory.a
                pathFactory.g(value2, value)
                val f2 = (value * 2) - value2
                // One RectF is created lazily and reused for both corners. set() overwrites it
                // before each arcTo.
                if (pathFactory.b == null) {
                    pathFactory.b = RectF()
                }
                val rectF = pathFactory.b!!
                rectF.set(value2, value2, f2, f2)
                val rectF2 = pathFactory.b!!
                // forceMoveTo is false, so each arc joins the path with a straight segment.
                path.arcTo(rectF2, 180.0f, 90.0f, false)
                pathFactory.f(Size.d(ctx.g()) - value, value2)
                val f3 = Size.d(ctx.g()) - (value * 2) + value2
                if (pathFactory.b == null) {
                    pathFactory.b = RectF()
                }
                val bounds2 = pathFactory.b!!
                bounds2.set(f3, value2, Size.d(ctx.g()) - value2, f2)
                val bounds3 = pathFactory.b!!
                path.arcTo(bounds3, 270.0f, 90.0f, false)
                DrawScope.v(ctx, pathFactory, ThemeColors.outline, 0.0f, L0.h_2(ctx.c0(1f), 0.0f, 0, 0, 30), 52)
            }
            7 -> h1.t_2.d(arg as SemanticsPropertyReceiver)
            8 -> {
                val ctx = arg as DrawScope
                // Coordinates use a 24-unit grid scaled by value4. If d returns 48, value4 is 2,
                // and the first line runs from (36,12) to (12,36).
                val value4 = Size.d(ctx.g()) / 24f
                val value5 = value4 * 2.2f
                val brush = ThemeColors.closeIcon
                val f4 = 18 * value4
                val f5 = value4 * 6
                // The two lines cross at the grid centre (12,12). Each is 2.2 units thick.
                DrawScope.Z(ctx, brush, S0.c_2.d(f4, f5), S0.c_2.d(f5, f4), value5, 1, 480)
                DrawScope.Z(ctx, brush, S0.c_2.d(f5, f5), S0.c_2.d(f4, f4), value5, 1, 480)
            }
            9 -> {}
            10 -> {
                val ctx = arg as DrawScope
                val radius = ctx.c0(200f)
                val center = S0.c_2.d(Size.d(ctx.g()) - ctx.c0(50f), ctx.c0(300f))
                // Index i of colors matches index i of positions. The gradient runs from stop 0 to
                // stop 0.68, and the last colour holds beyond that.
                val colorStops = arrayOf(0.0f to J0.r_2(ColorPalette.glowStart), 0.68f to J0.r_2(ColorPalette.glowEnd))
                val colors = ArrayList<J0.r_2>(2)
                for (stop in colorStops) {
                    colors.add(J0.r_2(stop.second.a))
                }
                val positions = ArrayList<Float>(2)
                for (stop in colorStops) {
                    positions.add(stop.first)
                }
                ctx.Y(J0.K_2(colors, positions, center, radius), radius, center, L0.g_2.a)
            }
            11 -> h1.t_2.d(arg as SemanticsPropertyReceiver)
            12 -> {}
            13 -> {
                val ctx = arg as DrawScope
                val value6 = Size.d(ctx.g()) / 24f
                val pathFactory = J0.L_2.h()
                // The points (15,18) → (9,12) → (15,6) form a chevron with its tip at x = 9. The
                // stroke is 2 units wide.
                pathFactory.g(15 * value6, 18 * value6)
                pathFactory.f(9 * value6, 12 * value6)
                pathFactory.f(15 * value6, 6 * value6)
                DrawScope.v(ctx, pathFactory, ThemeColors.backIcon, 0.0f, L0.h_2(2 * value6, 0.0f, 1, 1, 18), 52)
            }
            14, 15, 16, 17 -> {}
            18, 19, 22 -> h1.t_2.d(arg as SemanticsPropertyReceiver)
            20, 21, 23, 24, 26 -> h1.t_2.f(arg as SemanticsPropertyReceiver)
            25, 27 -> {}
            28 -> {
                val ctx = arg as DrawScope
                val value8 = ctx.c0(2f)
                // f8 = c/2 − value8/2.
                val f8 = (Size.c(ctx.g()) / 2f) - (value8 / 2f)
                val brush = ThemeColors.checkIcon
                DrawScope.h0(ctx, brush, f8, 0L, L0.h_2(value8, 0.0f, 0, 0, 30), 108)
                val value9 = Size.d(ctx.g())
                val value10 = Size.b(ctx.g())
                val pathFactory = J0.L_2.h()
                // The points go down from (31%, 52%) to (45%, 65%), then up to (70%, 38%).
                pathFactory.g(value9 * 0.31f, value10 * 0.52f)
                pathFactory.f(value9 * 0.45f, value10 * 0.65f)
                pathFactory.f(value9 * 0.7f, value10 * 0.38f)
                DrawScope.v(ctx, pathFactory, brush, 0.0f, L0.h_2(value8, 0.0f, 1, 1, 18), 52)
            }
            else -> {}
        }
        return Unit
    }
}
