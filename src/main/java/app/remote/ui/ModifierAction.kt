package app.remote.ui

import Y0.X_2
import app.ui.ThemeColors

/**
 * kind is fixed at construction and picks the behaviour. Kinds 0, 1 and 3 to 28 forward label
 * through h1.t_2.e. Kind 2 records coordinates under label. Every other kind draws the pad,
 * highlighting the cell named by label.
 */
class ModifierAction(val label: String?, val kind: Int) : Function1<Any?, Any?> {
    override operator fun invoke(o: Any?): Any? = when (kind) {
        0 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }
        1 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }
        2 -> {
            val coordinates = o as Y0.p_2
            // o must be a Y0.p_2, otherwise the cast throws. The value derived from these
            // coordinates is stored in the registry under label.
            CacheRegistry.registry.put(label, X_2.f(coordinates).L(coordinates, true))
            Unit
        }
        3 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }
        4 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }
        5 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        6 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        7 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        8 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        9 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        10 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        11 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        12 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        13 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        14 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        15 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        16 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        17 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        18 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        19 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        20 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        21 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        22 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        23 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        24 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        25 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        26 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        27 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        28 -> { val k = o as h1.k_2
            h1.t_2.e(k, label)
        }

        else -> {
            // Any kind outside 0 to 28 ends up here, so o must be an L0.d_2 or the cast throws.
            val drawScope = o as L0.d_2
            val cornerPx = drawScope.c0(24.0F)
            val cornerRadius = K2.f.F(cornerPx, cornerPx)
            val padPath = J0.L_2.h()
            val width = I0.f.d(drawScope.g())
            val height = I0.f.b(drawScope.g())
            val padRadius = K2.f.F(I0.a_2.b(cornerRadius), I0.a_2.c(cornerRadius))
            J0.J_2.a(padPath, I0.e_2(0.0F, 0.0F, width, height, padRadius, padRadius, padRadius, padRadius))
            L0.d_2.v(
                drawScope,
                padPath,
                J0.r_2.b(ThemeColors.backgroundLight, 0.98F),
                0.0F,
                null,
                60
            )
            // Dividers sit half the gap before the 48 and 96 boundaries. If the difference
            // converts to 4, halfGap is 2 and the left divider lands at c0(48) minus 2.
            val gap = drawScope.c0(ButtonBarDimens.slotWidth - ButtonBarDimens.buttonWidth)
            val halfGap = gap / 2.0F
            val leftDivider = drawScope.c0(48.0F) - halfGap
            val rightDivider = drawScope.c0(96.0F) - halfGap
            val rowHeight = drawScope.c0(PadGeometry.buttonRowHeight)
            // The stroke is never thinner than 1.0, even when E rounds the converted width down to
            // 0.
            val stroke = Math.max(1.0F, g5.a_2.E(drawScope.c0(1.0F)).toFloat())
            // "left" is the top cell up to the left divider. "right" is the top cell from the
            // right divider. "move" is the full-width lower row. Any other label, null included,
            // highlights nothing.
            val buttonRect: I0.d_2? = when (label) {
                "left" -> {
                    I0.d_2(
                        0.0F,
                        0.0F,
                        PadGeometry.alignToStroke(stroke, leftDivider),
                        PadGeometry.alignToStroke(stroke, rowHeight)
                    )
                }

                "move" -> {
                    I0.d_2(
                        0.0F,
                        PadGeometry.alignToStroke(stroke, rowHeight),
                        I0.f.d(drawScope.g()),
                        I0.f.b(drawScope.g())
                    )
                }

                "right" -> {
                    I0.d_2(
                        PadGeometry.alignToStroke(stroke, rightDivider),
                        0.0F,
                        I0.f.d(drawScope.g()),
                        PadGeometry.alignToStroke(stroke, rowHeight)
                    )
                }

                else -> {
                    null
                }
            }
            if (buttonRect != null) {
                // Fill the active button's area, clipped to the rounded pad.
                val buttonPath = J0.L_2.h()
                J0.J_2.b(buttonPath, buttonRect)
                val activePath = J0.L_2.h()
                // Combining fails only on invalid geometry such as NaN. In that case this throws
                // instead of drawing.
                if (!activePath.h(padPath, buttonPath, 1)) {
                    throw IllegalArgumentException("Path.combine() failed.  This may be due an invalid path; in particular, check for NaN values.")
                }
                L0.d_2.v(
                    drawScope,
                    activePath,
                    ThemeColors.textPrimary,
                    0.0F,
                    null,
                    60
                )
                // Only the two top cells get the extra border. "move" keeps just its fill.
                if (label == "left" || label == "right") {
                    val innerPadPath = J0.L_2.h()
                    // The border is pulled in by half a stroke so it stays inside the pad. The
                    // corner radius shrinks by the same amount to stay concentric. With cornerPx
                    // 24 and stroke 2, the inset is 1 and innerCorner is 23.
                    val inset = stroke / 2.0F
                    val innerRight = I0.f.d(drawScope.g()) - inset
                    val innerBottom = I0.f.b(drawScope.g()) - inset
                    val innerCorner = I0.a_2.b(cornerRadius) - inset
                    val innerCornerRadius = K2.f.F(innerCorner, innerCorner)
                    val innerRadius = K2.f.F(I0.a_2.b(innerCornerRadius), I0.a_2.c(innerCornerRadius))
                    J0.J_2.a(
                        innerPadPath,
                        I0.e_2(
                            inset,
                            inset,
                            innerRight,
                            innerBottom,
                            innerRadius,
                            innerRadius,
                            innerRadius,
                            innerRadius
                        )
                    )
                    val outsetButtonPath = J0.L_2.h()
                    // Since outset is negative, each edge of buttonRect moves inward by inset. For
                    // example, a minus outset equals a plus inset, and c plus outset equals c
                    // minus inset.
                    val outset = -inset
                    J0.J_2.b(
                        outsetButtonPath,
                        I0.d_2(
                            buttonRect.a - outset,
                            buttonRect.b - outset,
                            buttonRect.c + outset,
                            buttonRect.d + outset
                        )
                    )
                    val borderPath = J0.L_2.h()
                    if (!borderPath.h(innerPadPath, outsetButtonPath, 1)) {
                        throw IllegalArgumentException("Path.combine() failed.  This may be due an invalid path; in particular, check for NaN values.")
                    }
                    L0.d_2.v(
                        drawScope,
                        borderPath,
                        ThemeColors.borderSubtle,
                        0.0F,
                        L0.h_2(stroke, 0.0F, 0, 0, 30),
                        52
                    )
                }
            }
            // Divider lines between the buttons, clipped to the pad outline.
            val drawContext = drawScope.f0()
            val previousSize = drawContext.y()
            drawContext.t().e()
            // The finally calls CanvasTransforms.restore with the size captured before the try,
            // even if a line draw throws.
            try {
                ((drawContext.b_4 as x4.c_2).b as K2.t_2).t()
                    .q(padPath)
                val lineColor = ThemeColors.ansiMagenta
                // Two vertical dividers span the top row, and one horizontal line crosses the full
                // width. They use the same alignToStroke values as the buttonRect edges, so the
                // lines meet the highlights.
                L0.d_2.Z(
                    drawScope,
                    lineColor,
                    S0.c_2.d(PadGeometry.alignToStroke(stroke, leftDivider), 0.0F),
                    S0.c_2.d(PadGeometry.alignToStroke(stroke, leftDivider), PadGeometry.alignToStroke(stroke, rowHeight)),
                    stroke,
                    0,
                    496
                )
                L0.d_2.Z(
                    drawScope,
                    lineColor,
                    S0.c_2.d(PadGeometry.alignToStroke(stroke, rightDivider), 0.0F),
                    S0.c_2.d(PadGeometry.alignToStroke(stroke, rightDivider), PadGeometry.alignToStroke(stroke, rowHeight)),
                    stroke,
                    0,
                    496
                )
                L0.d_2.Z(
                    drawScope,
                    lineColor,
                    S0.c_2.d(0.0F, PadGeometry.alignToStroke(stroke, rowHeight)),
                    S0.c_2.d(I0.f.d(drawScope.g()), PadGeometry.alignToStroke(stroke, rowHeight)),
                    stroke,
                    0,
                    496
                )
            } finally {
                CanvasTransforms.restore(drawContext, previousSize)
            }
            val outlineColor = ThemeColors.padBorder
            // The outline is offset by half a stroke and shrunk by a full one so the stroke stays
            // within bounds. With width 300 and stroke 2, topLeft is (1, 1) and the outline is 298
            // wide.
            val halfStroke = stroke / 2.0F
            val topLeft = S0.c_2.d(halfStroke, halfStroke)
            val outlineSize = a.a_2.i(
                I0.f.d(drawScope.g()) - stroke,
                I0.f.b(drawScope.g()) - stroke
            )
            val outlineCorner = I0.a_2.b(cornerRadius) - halfStroke
            L0.d_2.p0(
                drawScope,
                outlineColor,
                topLeft,
                outlineSize,
                K2.f.F(outlineCorner, outlineCorner),
                L0.h_2(stroke, 0.0F, 0, 0, 30),
                224
            )
            Unit
        }
    }
}
