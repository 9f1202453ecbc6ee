/*
 * Bundles six unrelated jobs behind a single function object, selected by `kind`. Kind 0 turns a
 * density scope into a rounded integer offset. Kinds 1, 3 and the fallback draw icons into a draw
 * scope. Kind 2 merges a page of connection records into UI state, and kind 4 tests a map entry's
 * timestamp against a window. `value` changes role with the kind: a packed offset for 0, the value
 * passed to every draw call for the drawing kinds, a generation for 2 and a reference time for 4.
 * `state` and the invoke argument must match the types each branch casts them to.
 */
package app.remote.ui

import androidx.compose.ui.geometry.Offset
import account.ConnectionRecordView
import account.ConnectionRecordsPage
import app.compat.packFloatPair
import app.compat.packIntPair
import app.ui.StatusIcon
import app.ui.drawScaledShape
import app.ui.scaledOffset
import app.util.AppUtils
import drawing.DrawScope
import drawing.Stroke
import graphics.PathFactory
import layout.Density
import layout.OffsetResult
import shapes.CornerRadii
import kotlin.math.roundToInt

/**
 * Nothing is checked at construction, so a `state` or input of the wrong type only fails as a cast
 * exception inside `invoke`; any `kind` outside 0–4, negatives included, takes the status-icon
 * fallback.
 */
class IconDispatcher(
    @JvmField val value: Long,
    @JvmField val state: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {

    /**
     * Only reorders the parameters and delegates, so both constructors produce identical objects.
     */
    constructor(state: Any?, value: Long, kind: Int) : this(value, state, kind)

    /**
     * Returns an `OffsetResult` for kind 0, a Boolean for kind 4, a state object for kind 2 and
     * `Unit` for the drawing kinds, so callers must cast the result themselves.
     */
    override fun invoke(input: Any?): Any = when (kind) {
        0 -> {
            val scope = input as Density
            val getY = state as () -> Number
            // The inset is 1 dp converted to pixels and is subtracted from both axes.
            val inset = scope.toPx(1f)
            // `getY` is called on every invocation, so its current value is used each time.
            // Example: packed offset (10.4, 20.0), 2 px per dp, getY() = 5: x = round(10.4 − 2) =
            // 8 and y = round(20.0 − 2 + 5) = 23.
            OffsetResult(
                packIntPair(
                    (Offset.x(value) - inset).roundToInt(),
                    (Offset.y(value) - inset + getY().toFloat()).roundToInt(),
                ),
            )
        }
        1 -> {
            val scope = input as DrawScope
            val record: ConnectionRecordView = state as ConnectionRecordView
            // Shapes are laid out on a 24-unit grid scaled to the smaller side. A 48×36 area gives
            // 1.5 px per unit and a line width of 1.7 units, which is 2.55 px.
            val stroke = scope.size.minDimension / 24f
            val strokeStroke = Stroke(stroke * 1.7f, cap = 1)
            when {
                // `isRejected` is checked before `kind`, so a rejected record gets this closed
                // outline whatever its kind. The outline runs from the top centre (12, 2.5) out to
                // both sides and curves down to a point at (12, 21.5).
                record.isRejected -> {
                    val path = PathFactory.create()
                    path.moveTo(12f * stroke, 2.5f * stroke)
                    path.lineTo(19.5f * stroke, 5.5f * stroke)
                    path.lineTo(19f * stroke, 13f * stroke)
                    path.quadraticTo(17.5f * stroke, 18.5f * stroke, 12f * stroke, 21.5f * stroke)
                    path.quadraticTo(6.5f * stroke, 18.5f * stroke, 5f * stroke, 13f * stroke)
                    path.lineTo(4.5f * stroke, 5.5f * stroke)
                    path.close()
                    scope.drawPath(path, value, style = strokeStroke)
                }
                (record.kind == "preview") -> {
                    // A circle of radius 9 about the grid centre, plus an 8×18 oval whose left
                    // edge is at x = 8, so it is also centred on x = 12. A horizontal stroke then
                    // crosses both at y = 12.
                    scope.drawCircle(value, 9f * stroke, packFloatPair(12f * stroke, 12f * stroke), style = strokeStroke)
                    scope.drawOval(value, packFloatPair(8f * stroke, 3f * stroke), AppUtils.packFloatPair(8f * stroke, 18f * stroke), strokeStroke)
                    SessionScreens.drawStrokeSegment(
                        scope,
                        value,
                        stroke,
                        strokeStroke,
                        x1 = 3f,
                        y1 = 12f,
                        x2 = 21f,
                        y2 = 12f,
                    )
                }
                // Three kinds share one icon, matched by exact, case-sensitive string comparison.
                // A 300° arc inside a 16×16 box at (4, 4.5) leaves a 60° opening, and the vertical
                // stroke from y = 2.5 to 11 is drawn separately from the arc.
                record.kind == "power" || record.kind == "wake" || record.kind == "sleep" -> {
                    scope.drawArc(
                        value,
                        -60f,
                        300f,
                        packFloatPair(4f * stroke, 4.5f * stroke),
                        AppUtils.packFloatPair(16f * stroke, 16f * stroke),
                        strokeStroke,
                    )
                    SessionScreens.drawStrokeSegment(
                        scope,
                        value,
                        stroke,
                        strokeStroke,
                        x1 = 12f,
                        y1 = 2.5f,
                        x2 = 12f,
                        y2 = 11f,
                    )
                }
                else -> {
                    // Any other kind, including an empty or unknown one, gets a 19×13 rounded
                    // panel with 2-unit corners.
                    val topLeft = packFloatPair(2.5f * stroke, 3.5f * stroke)
                    val panelSize = AppUtils.packFloatPair(19f * stroke, 13f * stroke)
                    scope.drawRoundRect(
                        value,
                        topLeft,
                        panelSize,
                        CornerRadii.packFloatPair(2f * stroke, 2f * stroke),
                        strokeStroke,
                    )
                    // The vertical stroke starts at y = 16.5, the panel's bottom edge (3.5 + 13),
                    // and ends on the base line drawn next.
                    SessionScreens.drawStrokeSegment(
                        scope,
                        value,
                        stroke,
                        strokeStroke,
                        x1 = 12f,
                        y1 = 16.5f,
                        x2 = 12f,
                        y2 = 20.5f,
                    )
                    SessionScreens.drawStrokeSegment(
                        scope,
                        value,
                        stroke,
                        strokeStroke,
                        x1 = 8f,
                        y1 = 20.5f,
                        x2 = 16f,
                        y2 = 20.5f,
                    )
                }
            }
            Unit
        }
        2 -> {
            val page = state as ConnectionRecordsPage
            // `uiState` is never reassigned, so the result is always either the same object or a
            // single copy.
            var uiState = input as ConnectionRecordsUiState
            // A page only merges into the generation it was requested for; records already loaded are skipped.
            if (uiState.generation != value) {
                // A stale page returns the state object untouched, so its `loadingMore` and
                // `failed` flags are left as they were.
                uiState
            } else {
                // New records are appended after the existing ones, keeping their order. Example:
                // loaded ids {1, 2} and page ids {2, 3} append only record 3. The cursor and
                // visible days are taken from the page, and both flags are cleared.
                val loadedIds = uiState.records.map { it.recordId }.toSet()
                uiState.copy(
                    records = uiState.records + page.records.filter { it.recordId !in loadedIds },
                    nextCursor = page.nextCursor,
                    visibleDays = page.visibleDays,
                    loadingMore = false,
                    failed = false,
                )
            }
        }
        3 -> {
            val scope = input as DrawScope
            val icon = state as SettingsIcon
            val width = scope.size.width
            val height = scope.size.height
            // The outline is a fixed 1.75 dp whatever the icon size. Positions are fractions of
            // width and height taken separately, so a non-square area stretches the icons, while
            // circle radii follow the width only.
            val outline = scope.toPx(1.75f)
            val outlineStroke = Stroke(width = outline, cap = 1, join = 1)
            // One branch per icon constant, in declaration order.
            when (icon.ordinal) {
                // A rounded screen with a short vertical stand at centre and a base line from 0.33
                // to 0.67 of the width.
                0 -> {
                    scope.drawRoundRect(
                        value,
                        packFloatPair(width * 0.1f, height * 0.13f),
                        AppUtils.packFloatPair(width * 0.8f, height * 0.6f),
                        CornerRadii.packFloatPair(width * 0.08f, width * 0.08f),
                        outlineStroke,
                    )
                    scope.drawLine(value, packFloatPair(width * 0.5f, height * 0.73f), packFloatPair(width * 0.5f, height * 0.87f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.33f, height * 0.87f), packFloatPair(width * 0.67f, height * 0.87f), outline, 1)
                }
                // A rounded screen above a closed trapezoid base, wider at the top (0.08–0.92)
                // than at the bottom (0.18–0.82).
                1 -> {
                    scope.drawRoundRect(
                        value,
                        packFloatPair(width * 0.16f, height * 0.13f),
                        AppUtils.packFloatPair(width * 0.68f, height * 0.56f),
                        CornerRadii.packFloatPair(width * 0.06f, width * 0.06f),
                        outlineStroke,
                    )
                    val path = PathFactory.create()
                    path.moveTo(width * 0.08f, height * 0.82f)
                    path.lineTo(width * 0.92f, height * 0.82f)
                    path.lineTo(width * 0.82f, height * 0.91f)
                    path.lineTo(width * 0.18f, height * 0.91f)
                    path.close()
                    scope.drawPath(path, value, style = outlineStroke)
                }
                // A circle with a plus sign whose arms span 0.31 to 0.69 on each axis.
                2 -> {
                    val cx = width * 0.5f
                    val cy = height * 0.5f
                    scope.drawCircle(value, width * 0.38f, packFloatPair(cx, cy), style = outlineStroke)
                    scope.drawLine(value, packFloatPair(cx, height * 0.31f), packFloatPair(cx, height * 0.69f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.31f, cy), packFloatPair(width * 0.69f, cy), outline, 1)
                }
                3 -> {
                    scope.drawArc(value, 190f, 160f, packFloatPair(width * 0.22f, height * 0.17f), AppUtils.packFloatPair(width * 0.56f, height * 0.62f), outlineStroke)
                    scope.drawLine(value, packFloatPair(width * 0.2f, height * 0.73f), packFloatPair(width * 0.8f, height * 0.73f), outline, 1)
                    // No style is passed here, unlike the outlined shapes, and the dot sits under
                    // the line at 0.73 of the height.
                    scope.drawCircle(value, width * 0.055f, packFloatPair(width * 0.5f, height * 0.86f))
                }
                // A circle above an open path of two cubic curves that meet at (0.5, 0.54); the
                // path is not closed.
                4 -> {
                    scope.drawCircle(value, width * 0.16f, packFloatPair(width * 0.5f, height * 0.28f), style = outlineStroke)
                    val path = PathFactory.create()
                    path.moveTo(width * 0.16f, height * 0.86f)
                    path.cubicTo(width * 0.2f, height * 0.65f, width * 0.35f, height * 0.54f, width * 0.5f, height * 0.54f)
                    path.cubicTo(width * 0.65f, height * 0.54f, width * 0.8f, height * 0.65f, width * 0.84f, height * 0.86f)
                    scope.drawPath(path, value, style = outlineStroke)
                }
                5 -> {
                    // A 285° arc with two short strokes that share the end point (0.78, 0.16).
                    scope.drawArc(value, -55f, 285f, packFloatPair(width * 0.14f, height * 0.14f), AppUtils.packFloatPair(width * 0.72f, height * 0.72f), outlineStroke)
                    scope.drawLine(value, packFloatPair(width * 0.78f, height * 0.16f), packFloatPair(width * 0.85f, height * 0.34f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.78f, height * 0.16f), packFloatPair(width * 0.61f, height * 0.19f), outline, 1)
                }
                6 -> {
                    val cx = width * 0.5f
                    val cy = height * 0.5f
                    scope.drawLine(value, packFloatPair(cx, height * 0.22f), packFloatPair(cx, height * 0.78f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.22f, cy), packFloatPair(width * 0.78f, cy), outline, 1)
                }
                // Two strokes that meet at (0.67, 0.5), the rightmost point.
                7 -> {
                    scope.drawLine(value, packFloatPair(width * 0.35f, height * 0.2f), packFloatPair(width * 0.67f, height * 0.5f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.67f, height * 0.5f), packFloatPair(width * 0.35f, height * 0.8f), outline, 1)
                }
                // The mirror case: the strokes meet at (0.32, 0.5), the leftmost point.
                8 -> {
                    scope.drawLine(value, packFloatPair(width * 0.66f, height * 0.18f), packFloatPair(width * 0.32f, height * 0.5f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.32f, height * 0.5f), packFloatPair(width * 0.66f, height * 0.82f), outline, 1)
                }
                // The same closed outline as a rejected record, expressed as fractions of the area
                // instead of grid units.
                9 -> {
                    val path = PathFactory.create()
                    path.moveTo(width * 0.5f, height * 0.08f)
                    path.lineTo(width * 0.82f, height * 0.2f)
                    path.lineTo(width * 0.78f, height * 0.6f)
                    path.quadraticTo(width * 0.7f, height * 0.82f, width * 0.5f, height * 0.93f)
                    path.quadraticTo(width * 0.3f, height * 0.82f, width * 0.22f, height * 0.6f)
                    path.lineTo(width * 0.18f, height * 0.2f)
                    path.close()
                    scope.drawPath(path, value, style = outlineStroke)
                }
                // Three horizontal tracks from 0.12 to 0.88 of the width, each with an outlined
                // knob of radius 0.075 × width at its own position.
                10 -> {
                    // Each row: vertical position of the track and horizontal position of its knob.
                    for ((rowY, knobX) in listOf(0.25f to 0.62f, 0.5f to 0.38f, 0.75f to 0.68f)) {
                        val y = rowY * height
                        scope.drawLine(value, packFloatPair(width * 0.12f, y), packFloatPair(width * 0.88f, y), outline, 1)
                        scope.drawCircle(value, width * 0.075f, packFloatPair(knobX * width, y), style = outlineStroke)
                    }
                }
                // Two ordinals share the circle, and the detail is chosen by comparing with
                // `HELP`, so this relies on `HELP` being ordinal 11 or 13. The other ordinal gets
                // a vertical stroke with a dot above it.
                11, 13 -> {
                    val cx = width * 0.5f
                    scope.drawCircle(value, width * 0.39f, packFloatPair(cx, height * 0.5f), style = outlineStroke)
                    if (icon == SettingsIcon.HELP) {
                        scope.drawArc(value, 190f, 210f, packFloatPair(width * 0.34f, height * 0.24f), AppUtils.packFloatPair(width * 0.32f, height * 0.32f), outlineStroke)
                        // The dot radius is derived from the outline width (0.62 × outline), not
                        // from the icon size.
                        scope.drawCircle(value, outline * 0.62f, packFloatPair(cx, height * 0.72f))
                    } else {
                        scope.drawLine(value, packFloatPair(cx, height * 0.43f), packFloatPair(cx, height * 0.7f), outline, 1)
                        scope.drawCircle(value, outline * 0.62f, packFloatPair(cx, height * 0.3f))
                    }
                }
                // A rounded box in the lower part of the area with a vertical stroke rising from
                // inside it to 0.1 of the height. Two strokes slant down from that top point.
                12 -> {
                    scope.drawRoundRect(
                        value,
                        packFloatPair(width * 0.18f, height * 0.38f),
                        AppUtils.packFloatPair(width * 0.64f, height * 0.48f),
                        CornerRadii.packFloatPair(width * 0.07f, width * 0.07f),
                        outlineStroke,
                    )
                    val cx = width * 0.5f
                    scope.drawLine(value, packFloatPair(cx, height * 0.63f), packFloatPair(cx, height * 0.1f), outline, 1)
                    scope.drawLine(value, packFloatPair(cx, height * 0.1f), packFloatPair(width * 0.34f, height * 0.28f), outline, 1)
                    scope.drawLine(value, packFloatPair(cx, height * 0.1f), packFloatPair(width * 0.66f, height * 0.28f), outline, 1)
                }
                14 -> {
                    // Four corner brackets: the corner point and the ends of its two arms.
                    val arm = width * 0.26f
                    val near = width * 0.1f
                    val far = width * 0.9f
                    val nearArm = near + arm
                    val farArm = far - arm
                    // Each triple holds the corner point and the ends of its horizontal and
                    // vertical arms, all taken from the width. A non-square area therefore places
                    // the brackets by width alone.
                    val corners = listOf(
                        Triple(Offset(packFloatPair(near, near)), Offset(packFloatPair(nearArm, near)), Offset(packFloatPair(near, nearArm))),
                        Triple(Offset(packFloatPair(far, near)), Offset(packFloatPair(farArm, near)), Offset(packFloatPair(far, nearArm))),
                        Triple(Offset(packFloatPair(near, far)), Offset(packFloatPair(nearArm, far)), Offset(packFloatPair(near, farArm))),
                        Triple(Offset(packFloatPair(far, far)), Offset(packFloatPair(farArm, far)), Offset(packFloatPair(far, farArm))),
                    )
                    for (corner in corners) {
                        val cornerPoint = corner.first.packedValue
                        val armEnd = corner.second.packedValue
                        val otherArmEnd = corner.third.packedValue
                        scope.drawLine(value, cornerPoint, armEnd, outline, 1)
                        scope.drawLine(value, cornerPoint, otherArmEnd, outline, 1)
                    }
                    // A horizontal stroke between the brackets at half height.
                    scope.drawLine(value, packFloatPair(width * 0.24f, height * 0.5f), packFloatPair(width * 0.76f, height * 0.5f), outline, 1)
                }
                // A circle with two strokes joined at (0.5, 0.52), one rising to 0.27 and one
                // running down-right to (0.66, 0.62).
                15 -> {
                    scope.drawCircle(value, width * 0.4f, packFloatPair(width * 0.5f, height * 0.5f), style = outlineStroke)
                    scope.drawLine(value, packFloatPair(width * 0.5f, height * 0.27f), packFloatPair(width * 0.5f, height * 0.52f), outline, 1)
                    scope.drawLine(value, packFloatPair(width * 0.5f, height * 0.52f), packFloatPair(width * 0.66f, height * 0.62f), outline, 1)
                }
                // Ordinal 16 draws nothing.
                16 -> {}
                else -> throw NoWhenBranchMatchedException()
            }
            Unit
        }
        4 -> {
            val entry = input as Map.Entry<*, *>
            // True unless the entry's time lies within the 120000 span up to [value].
            val age = value - (entry.value as Number).toLong()
            // Example with reference 500000: an entry at 450000 has age 50000 and yields false.
            // One at 350000 has age 150000, and one at 510000 has age −10000; both yield true. A
            // non-numeric or null entry value makes the cast throw.
            age !in 0L until 120000L
        }
        else -> {
            val scope = input as DrawScope
            val icon = state as StatusIcon
            val size = scope.size.minDimension
            // The same 24-unit grid as kind 1, but lines here are 1.8 units wide. The shape
            // helpers receive `unit` together with grid coordinates.
            val unit = size / 24f
            val strokeWidth = unit * 1.8f
            // One branch per icon constant, in declaration order.
            when (icon.ordinal) {
                0 -> {
                    // A circle, then an 8×19 oval whose left edge is at x = 8, and a horizontal
                    // shape spanning x = 2.5 to 21.5 at y = 12.
                    scope.drawCircle(value, 9.5f * unit, scaledOffset(unit, 12f, 12f), style = Stroke(strokeWidth))
                    scope.drawOval(value, scaledOffset(unit, 8f, 2.5f), AppUtils.packFloatPair(8f * unit, 19f * unit), Stroke(strokeWidth))
                    scope.drawScaledShape(value, strokeWidth, unit, 2.5f, 12f, 21.5f, 12f)
                }
                // Two shapes that share the grid point (8, 12).
                1 -> {
                    scope.drawScaledShape(value, strokeWidth, unit, 15f, 5f, 8f, 12f)
                    scope.drawScaledShape(value, strokeWidth, unit, 8f, 12f, 15f, 19f)
                }
                2 -> {
                    // A 300° arc in a 16×16 box at (4, 4). The two following shapes share the
                    // point (18.2, 8.2).
                    scope.drawArc(
                        value,
                        -60f,
                        300f,
                        scaledOffset(unit, 4f, 4f),
                        AppUtils.packFloatPair(16f * unit, 16f * unit),
                        Stroke(strokeWidth, cap = 1),
                    )
                    scope.drawScaledShape(value, strokeWidth, unit, 18f, 3.5f, 18.2f, 8.2f)
                    scope.drawScaledShape(value, strokeWidth, unit, 18.2f, 8.2f, 13.6f, 8f)
                }
                3 -> {
                    for (x in listOf(5f, 12f, 19f)) {
                        // Three dots along y = 12. Each dot's radius equals the stroke width, 1.8
                        // units.
                        scope.drawCircle(value, strokeWidth, scaledOffset(unit, x, 12f))
                    }
                }
                4 -> {
                    // Two shapes that share the grid point (15, 12).
                    scope.drawScaledShape(value, strokeWidth, unit, 9f, 6f, 15f, 12f)
                    scope.drawScaledShape(value, strokeWidth, unit, 15f, 12f, 9f, 18f)
                }
                5 -> {
                    // The two diagonals between (6, 6)–(18, 18) and (6, 18)–(18, 6).
                    scope.drawScaledShape(value, strokeWidth, unit, 6f, 6f, 18f, 18f)
                    scope.drawScaledShape(value, strokeWidth, unit, 6f, 18f, 18f, 6f)
                }
                else -> throw NoWhenBranchMatchedException()
            }
            Unit
        }
    }
}
