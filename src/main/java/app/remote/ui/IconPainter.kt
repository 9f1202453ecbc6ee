/*
 * Draws the remote-control UI's line icons into a Compose DrawScope, and also provides a small age
 * test for pending device requests. Both drawing functions divide the canvas's shorter side by 24,
 * so every coordinate is a point on a 24-by-24 grid multiplied by that scale. drawDeviceIcon picks
 * one of three outlines from a device-type string. drawRemoteIcon picks a shape from an icon name
 * and builds it from drawStroke, drawDots and scaledPoint calls plus direct Compose primitives.
 * Both fall back to a default shape for any name they don't list.
 */
package app.remote.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import app.ui.ThemeColors
import discovery.PendingDeviceRequest

/** True for entries other than [keepId] whose timestamp is older than [cutoffTime]. */
internal fun isExpired(
    entry: Map.Entry<String, PendingDeviceRequest>,
    keepId: String,
    cutoffTime: Long,
): Boolean {
    // The Map.Entry is destructured into key and value. Only the key is compared with keepId, so
    // that entry is kept however old its request is.
    val (id, request) = entry
    // The comparison is strict. With cutoffTime 1000, a timestamp of 999 is expired but 1000 is
    // not.
    return id != keepId && request.timestamp < cutoffTime
}

/**
 * Any deviceType other than "desktop" or "tablet", including an empty string, draws the narrow
 * upright outline of the else branch.
 */
internal fun DrawScope.drawDeviceIcon(
    deviceType: String,
    color: Color,
) {
    // Drawing starts at the canvas origin. On a 48 by 36 canvas, scale is 36 / 24 = 1.5, so the
    // icon fills the top-left 36 by 36 square and the stroke is 2.55 px wide.
    val scale = size.minDimension / 24f
    val strokeWidth = scale * 1.7f
    // One Stroke object is shared by every outline in this function. Its round cap affects only
    // open ends; the rounded rectangles have none.
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    when (deviceType) {
        "desktop" -> {
            // The screen spans y 3.5 to 16.5 in grid units. At scale 1.5 this is a 28.5 by 19.5 px
            // rectangle with its top-left corner at (3.75, 5.25).
            drawRoundRect(
                color = color,
                topLeft = Offset(2.5f * scale, 3.5f * scale),
                size = Size(19f * scale, 13f * scale),
                cornerRadius = CornerRadius(2f * scale, 2f * scale),
                style = stroke
            )
            // The stand starts exactly at the screen's bottom edge, y 16.5, and runs to 20.5,
            // where the base line below meets it.
            drawLine(
                color,
                Offset(12f * scale, 16.5f * scale),
                Offset(12f * scale, 20.5f * scale),
                strokeWidth,
                cap = StrokeCap.Round
            )
            // The base is 8 units wide and centred on x 12, matching the stand.
            drawLine(
                color,
                Offset(8f * scale, 20.5f * scale),
                Offset(16f * scale, 20.5f * scale),
                strokeWidth,
                cap = StrokeCap.Round
            )
        }

        "tablet" -> {
            // Upright rectangle from x 4 to 20 and y 2.5 to 21.5, wider than the else branch's
            // 10-unit body.
            drawRoundRect(
                color = color,
                topLeft = Offset(4f * scale, 2.5f * scale),
                size = Size(16f * scale, 19f * scale),
                cornerRadius = CornerRadius(2.4f * scale, 2.4f * scale),
                style = stroke
            )
            // Short 2-unit mark at y 18.5, inside the body's bottom edge at 21.5. The else branch
            // uses the same coordinates.
            drawLine(
                color,
                Offset(11f * scale, 18.5f * scale),
                Offset(13f * scale, 18.5f * scale),
                strokeWidth,
                cap = StrokeCap.Round
            )
        }

        else -> {
            // Narrow body from x 7 to 17, centred on x 12 like the other outlines.
            drawRoundRect(
                color = color,
                topLeft = Offset(7f * scale, 2.5f * scale),
                size = Size(10f * scale, 19f * scale),
                cornerRadius = CornerRadius(2.2f * scale, 2.2f * scale),
                style = stroke
            )
            drawLine(
                color,
                Offset(11f * scale, 18.5f * scale),
                Offset(13f * scale, 18.5f * scale),
                strokeWidth,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Each branch draws with highlightColor only, except "settings", which also fills knobs with
 * ThemeColors.background. Names are matched exactly, and unknown names reach the final else.
 */
internal fun DrawScope.drawRemoteIcon(
    name: String,
    highlightColor: Color,
) {
    // Same grid scale as drawDeviceIcon. Each drawStroke call here passes scale followed by two
    // grid points, (x1, y1) then (x2, y2).
    val scale = size.minDimension / 24f
    when (name) {
        "back" -> {
            // Two strokes meeting at (9, 12) form a chevron pointing left.
            drawStroke(highlightColor, scale, 15f, 6f, 9f, 12f)
            drawStroke(highlightColor, scale, 9f, 12f, 15f, 18f)
        }

        "down" -> {
            // Chevron pointing down, with its tip at (12, 15).
            drawStroke(highlightColor, scale, 6f, 9f, 12f, 15f)
            drawStroke(highlightColor, scale, 12f, 15f, 18f, 9f)
        }

        "check" -> {
            // A short arm falls to (9, 17) and a long arm rises to (20, 6).
            drawStroke(highlightColor, scale, 4f, 12f, 9f, 17f)
            drawStroke(highlightColor, scale, 9f, 17f, 20f, 6f)
        }

        "close" -> {
            // The two diagonals of the square from 6 to 18 cross at (12, 12).
            drawStroke(highlightColor, scale, 6f, 6f, 18f, 18f)
            drawStroke(highlightColor, scale, 6f, 18f, 18f, 6f)
        }

        "send" -> {
            // The shaft runs up from y 20 to 4, and both head strokes end at its tip (12, 4).
            drawStroke(highlightColor, scale, 12f, 20f, 12f, 4f)
            drawStroke(highlightColor, scale, 6f, 10f, 12f, 4f)
            drawStroke(highlightColor, scale, 12f, 4f, 18f, 10f)
        }

        "files" -> {
            // Three strokes go up from (3, 6), across to (10, 3) and down to (13, 6), forming a
            // tab on top of the drawDots shape.
            drawDots(highlightColor, scale, 2f, 6f, 20f, 15f)
            drawStroke(highlightColor, scale, 3f, 6f, 3f, 3f)
            drawStroke(highlightColor, scale, 3f, 3f, 10f, 3f)
            drawStroke(highlightColor, scale, 10f, 3f, 13f, 6f)
        }

        "input", "replies" -> {
            // Both names share this shape and tail; only the inner marks below differ.
            drawDots(highlightColor, scale, 3f, 4f, 18f, 14f)
            drawStroke(highlightColor, scale, 6f, 18f, 6f, 22f)
            drawStroke(highlightColor, scale, 6f, 22f, 11f, 18f)
            // "input" adds a T made of a vertical stem and a top bar at y 8. "replies" adds two
            // text lines, the lower one shorter, ending at x 14 instead of 17.
            if (name == "input") {
                drawStroke(highlightColor, scale, 12f, 8f, 12f, 14f)
                drawStroke(highlightColor, scale, 9f, 8f, 15f, 8f)
            } else {
                drawStroke(highlightColor, scale, 7f, 9f, 17f, 9f)
                drawStroke(highlightColor, scale, 7f, 13f, 14f, 13f)
            }
        }

        "screen" -> {
            // The stand stem (y 18 to 22) and the base line at y 22 sit under the drawDots shape.
            drawDots(highlightColor, scale, 2f, 3f, 20f, 15f)
            drawStroke(highlightColor, scale, 12f, 18f, 12f, 22f)
            drawStroke(highlightColor, scale, 7f, 22f, 17f, 22f)
        }

        "settings" -> {
            // Three full-width tracks at y 6, 12 and 18, one knob per track at x 9, 16 and 8.
            drawStroke(highlightColor, scale, 3f, 6f, 21f, 6f)
            drawStroke(highlightColor, scale, 3f, 12f, 21f, 12f)
            drawStroke(highlightColor, scale, 3f, 18f, 21f, 18f)
            // Each knob is filled first so the line beneath it is hidden.
            drawCircle(
                ThemeColors.background,
                2f * scale,
                scaledPoint(scale, 9f, 6f)
            )
            // The outline uses the same 2-unit radius as the fill, so the 1.5-unit stroke
            // straddles the filled disc's edge.
            drawCircle(
                color = highlightColor,
                radius = 2f * scale,
                center = scaledPoint(scale, 9f, 6f),
                style = Stroke(width = 1.5f * scale)
            )
            drawCircle(
                ThemeColors.background,
                2f * scale,
                scaledPoint(scale, 16f, 12f)
            )
            drawCircle(
                color = highlightColor,
                radius = 2f * scale,
                center = scaledPoint(scale, 16f, 12f),
                style = Stroke(width = 1.5f * scale)
            )
            drawCircle(
                ThemeColors.background,
                2f * scale,
                scaledPoint(scale, 8f, 18f)
            )
            drawCircle(
                color = highlightColor,
                radius = 2f * scale,
                center = scaledPoint(scale, 8f, 18f),
                style = Stroke(width = 1.5f * scale)
            )
        }

        "mic" -> {
            // The capsule spans x 9 to 15 and y 3 to 15. A corner radius of half its 6-unit width
            // makes both ends fully round.
            drawRoundRect(
                color = highlightColor,
                topLeft = scaledPoint(scale, 9f, 3f),
                size = Size(6f * scale, 12f * scale),
                cornerRadius = CornerRadius(3f * scale, 3f * scale),
                style = Stroke(width = 1.7f * scale)
            )
            // Compose measures angles clockwise from the positive x axis, so 0 to 180 degrees is
            // the lower half of a circle centred at (12, 12) with radius 6. The arc bottoms out at
            // y 18, where the stem below begins.
            drawArc(
                color = highlightColor,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = scaledPoint(scale, 6f, 6f),
                size = Size(12f * scale, 12f * scale),
                style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round)
            )
            drawStroke(highlightColor, scale, 12f, 18f, 12f, 21f)
            drawStroke(highlightColor, scale, 9f, 21f, 15f, 21f)
        }

        "more" -> {
            // Three filled dots of radius 1.8 units sit on y 12, spaced 7 units apart.
            listOf(5f, 12f, 19f).forEach { cx ->
                drawCircle(
                    color = highlightColor,
                    radius = scale * 1.8f,
                    center = scaledPoint(scale, cx, 12f)
                )
            }
        }

        "move" -> {
            // The first two strokes cross at the centre. Each later pair meets at one end of the
            // cross, (12, 3), (12, 21), (3, 12) and (21, 12), forming four arrowheads.
            drawStroke(highlightColor, scale, 12f, 3f, 12f, 21f)
            drawStroke(highlightColor, scale, 3f, 12f, 21f, 12f)
            drawStroke(highlightColor, scale, 9f, 6f, 12f, 3f)
            drawStroke(highlightColor, scale, 12f, 3f, 15f, 6f)
            drawStroke(highlightColor, scale, 9f, 18f, 12f, 21f)
            drawStroke(highlightColor, scale, 12f, 21f, 15f, 18f)
            drawStroke(highlightColor, scale, 6f, 9f, 3f, 12f)
            drawStroke(highlightColor, scale, 3f, 12f, 6f, 15f)
            drawStroke(highlightColor, scale, 18f, 9f, 21f, 12f)
            drawStroke(highlightColor, scale, 21f, 12f, 18f, 15f)
        }

        "mouse" -> {
            // A vertical stroke from the top to y 10 meets a horizontal one at y 10, splitting the
            // drawDots shape into two upper buttons and a lower part.
            drawDots(highlightColor, scale, 5f, 2f, 14f, 20f)
            drawStroke(highlightColor, scale, 12f, 2f, 12f, 10f)
            drawStroke(highlightColor, scale, 5f, 10f, 19f, 10f)
        }

        "exit" -> {
            // The first three strokes form a bracket open to the right. The rest form an arrow
            // along y 12 whose head meets at (20.5, 12).
            drawStroke(highlightColor, scale, 12.5f, 4f, 6.5f, 4f)
            drawStroke(highlightColor, scale, 6.5f, 4f, 6.5f, 20f)
            drawStroke(highlightColor, scale, 6.5f, 20f, 12.5f, 20f)
            drawStroke(highlightColor, scale, 10.5f, 12f, 20.5f, 12f)
            drawStroke(highlightColor, scale, 16.5f, 8f, 20.5f, 12f)
            drawStroke(highlightColor, scale, 20.5f, 12f, 16.5f, 16f)
        }

        "power" -> {
            // Circle centre (12, 12.5), radius 7.5. The arc runs clockwise from -60 to 240
            // degrees, leaving a 60-degree gap centred on -90, which is the top. The stroke from y
            // 3 to 11 passes through that gap.
            drawArc(
                color = highlightColor,
                startAngle = -60f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = scaledPoint(scale, 4.5f, 5f),
                size = Size(scale * 15f, scale * 15f),
                style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round)
            )
            drawStroke(highlightColor, scale, 12f, 3f, 12f, 11f)
        }

        "refresh" -> {
            // Circle centre (12, 12), radius 8, covering 30 to 320 degrees. The 70-degree gap sits
            // around the right side, and the two strokes below meet at (20, 9) to form the arrow
            // corner.
            drawArc(
                color = highlightColor,
                startAngle = 30f,
                sweepAngle = 290f,
                useCenter = false,
                topLeft = scaledPoint(scale, 4f, 4f),
                size = Size(scale * 16f, scale * 16f),
                style = Stroke(width = 1.7f * scale)
            )
            drawStroke(highlightColor, scale, 20f, 3f, 20f, 9f)
            drawStroke(highlightColor, scale, 15f, 9f, 20f, 9f)
        }

        "screenshot" -> {
            // Each pass draws the vertical parts of two corners on one side, top (y 3 to 8) and
            // bottom (y 16 to 21). The four strokes after the loop add the horizontal parts.
            listOf(3f, 21f).forEach { x ->
                drawStroke(highlightColor, scale, x, 3f, x, 8f)
                drawStroke(highlightColor, scale, x, 16f, x, 21f)
            }
            drawStroke(highlightColor, scale, 3f, 3f, 8f, 3f)
            drawStroke(highlightColor, scale, 16f, 3f, 21f, 3f)
            drawStroke(highlightColor, scale, 3f, 21f, 8f, 21f)
            drawStroke(highlightColor, scale, 16f, 21f, 21f, 21f)
        }

        "image" -> {
            drawDots(highlightColor, scale, 3f, 3f, 18f, 18f)
            // Filled dot at (8, 8). The four strokes after it form one connected ridge line, (4,
            // 18) to (10, 12) to (14, 16) to (17, 13) to (21, 17).
            drawCircle(
                color = highlightColor,
                radius = scale * 1.6f,
                center = scaledPoint(scale, 8f, 8f)
            )
            drawStroke(highlightColor, scale, 4f, 18f, 10f, 12f)
            drawStroke(highlightColor, scale, 10f, 12f, 14f, 16f)
            drawStroke(highlightColor, scale, 14f, 16f, 17f, 13f)
            drawStroke(highlightColor, scale, 17f, 13f, 21f, 17f)
        }

        "chevron" -> {
            // Mirror of "back": a chevron pointing right with its tip at (15, 12).
            drawStroke(highlightColor, scale, 9f, 6f, 15f, 12f)
            drawStroke(highlightColor, scale, 15f, 12f, 9f, 18f)
        }

        "apps" -> {
            // A full-width line at y 9 divides off a top band, and a 2-unit stroke at y 6.5 sits
            // inside that band.
            drawDots(highlightColor, scale, 3f, 4f, 18f, 16f)
            drawStroke(highlightColor, scale, 3f, 9f, 21f, 9f)
            drawStroke(highlightColor, scale, 6f, 6.5f, 8f, 6.5f)
        }

        "mousemark" -> {
            // A single horizontal stroke from x 8 to 16 at y 8.
            drawStroke(highlightColor, scale, 8f, 8f, 16f, 8f)
        }

        "speaker", "speaker-off" -> {
            // Six strokes form the box from x 4 to 8 and the cone widening to x 13, where the cone
            // spans y 5 to 19.
            drawStroke(highlightColor, scale, 4f, 9f, 4f, 15f)
            drawStroke(highlightColor, scale, 4f, 9f, 8f, 9f)
            drawStroke(highlightColor, scale, 4f, 15f, 8f, 15f)
            drawStroke(highlightColor, scale, 8f, 9f, 13f, 5f)
            drawStroke(highlightColor, scale, 8f, 15f, 13f, 19f)
            drawStroke(highlightColor, scale, 13f, 5f, 13f, 19f)
            if (name == "speaker") {
                // Two right-facing arcs. The inner one is centred at (15, 12) with radii 3 by 4,
                // over -45 to 45 degrees. The outer one is centred at (17, 12) with radii 5 by
                // 7.5, over -50 to 50 degrees.
                drawArc(
                    color = highlightColor,
                    startAngle = -45f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = scaledPoint(scale, 12f, 8f),
                    size = Size(scale * 6f, scale * 8f),
                    style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round)
                )
                drawArc(
                    color = highlightColor,
                    startAngle = -50f,
                    sweepAngle = 100f,
                    useCenter = false,
                    topLeft = scaledPoint(scale, 12f, 4.5f),
                    size = Size(scale * 10f, scale * 15f),
                    style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round)
                )
            } else {
                // "speaker-off" replaces the arcs with a cross spanning x 16 to 21 and y 9 to 15.
                drawStroke(highlightColor, scale, 16f, 9f, 21f, 15f)
                drawStroke(highlightColor, scale, 16f, 15f, 21f, 9f)
            }
        }

        "touchpad" -> {
            // A divider at y 15 and a stroke down from its middle to y 20 split the lower strip
            // into two halves.
            drawDots(highlightColor, scale, 3f, 4f, 18f, 16f)
            drawStroke(highlightColor, scale, 3f, 15f, 21f, 15f)
            drawStroke(highlightColor, scale, 12f, 15f, 12f, 20f)
        }

        "keyboard" -> {
            drawDots(highlightColor, scale, 2f, 5f, 20f, 14f)
            // Each stroke spans only 0.3 grid units, so it draws as a short key mark. Four x
            // values in two rows give eight marks, and the stroke at y 16 is the space bar.
            listOf(6f, 10f, 14f, 18f).forEach { x ->
                drawStroke(highlightColor, scale, x, 9f, x, 9.3f)
                drawStroke(highlightColor, scale, x, 12f, x, 12.3f)
            }
            drawStroke(highlightColor, scale, 7f, 16f, 17f, 16f)
        }

        "touch" -> {
            // Single open outline: a finger rising to a cubic fingertip between x 9 and 12.5,
            // across the knuckles to x 17.5, down the palm with rounded corners, and back up the
            // thumb. It ends at (9, 13.8), just below its start point.
            val p = Path().apply {
                moveTo(scale * 9f, scale * 13f)
                lineTo(scale * 9f, scale * 6.5f)
                cubicTo(
                    scale * 9f,
                    scale * 4.5f,
                    scale * 12.5f,
                    scale * 4.5f,
                    scale * 12.5f,
                    scale * 6.5f
                )
                lineTo(scale * 12.5f, scale * 11f)
                lineTo(scale * 17.5f, scale * 12.5f)
                quadraticTo(19f * scale, 13f * scale, 19f * scale, 15f * scale)
                lineTo(scale * 18f, scale * 19f)
                quadraticTo(17.7f * scale, 21f * scale, 16f * scale, 21f * scale)
                lineTo(scale * 10f, scale * 21f)
                lineTo(scale * 5f, scale * 15f)
                cubicTo(
                    scale * 3.5f,
                    scale * 13f,
                    scale * 5.7f,
                    scale * 11f,
                    scale * 7.2f,
                    scale * 12.2f
                )
                lineTo(scale * 9f, 13.8f * scale)
            }
            // Round caps and joins keep the many short segments from showing sharp corners.
            drawPath(
                p,
                highlightColor,
                style = Stroke(width = scale * 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // Three short strokes radiate out from above the fingertip: up-left, straight up at x
            // 10.7, and up-right.
            drawStroke(highlightColor, scale, 5f, 5f, 3.5f, 3.5f)
            drawStroke(highlightColor, scale, 10.7f, 2.5f, 10.7f, 1.3f)
            drawStroke(highlightColor, scale, 16f, 5f, 17.5f, 3.5f)
        }

        "wheel" -> {
            // Two short bars at y 10 and 13 inside the drawDots shape. Chevrons with tips at (12,
            // 2) above and (12, 22) below mark the two scroll directions.
            drawDots(highlightColor, scale, 8f, 7f, 8f, 10f)
            drawStroke(highlightColor, scale, 10f, 10f, 14f, 10f)
            drawStroke(highlightColor, scale, 10f, 13f, 14f, 13f)
            drawStroke(highlightColor, scale, 10f, 4f, 12f, 2f)
            drawStroke(highlightColor, scale, 12f, 2f, 14f, 4f)
            drawStroke(highlightColor, scale, 10f, 20f, 12f, 22f)
            drawStroke(highlightColor, scale, 12f, 22f, 14f, 20f)
        }

        "gauge" -> {
            // Upper half of a circle centred at (12, 17) with radius 9, running from 180 to 360
            // degrees through the top. The needle starts at that same centre, and the dot covers
            // its pivot.
            drawArc(
                color = highlightColor,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = scaledPoint(scale, 3f, 8f),
                size = Size(scale * 18f, scale * 18f),
                style = Stroke(width = 1.7f * scale, cap = StrokeCap.Round)
            )
            drawStroke(highlightColor, scale, 12f, 17f, 16.5f, 12.5f)
            drawCircle(
                highlightColor, 1.6f * scale,
                scaledPoint(scale, 12f, 17f)
            )
        }

        "show-desktop" -> {
            // Stroke width is computed once and reused for the rectangle, the arrow and the three
            // segments.
            val strokeWidth = 1.7f * scale
            // IconPoints.screenRect is read as left, top, width, height in grid units.
            val screenRect = IconPoints.screenRect
            drawRoundRect(
                color = highlightColor,
                topLeft = scaledPoint(scale, screenRect[0], screenRect[1]),
                size = Size(screenRect[2] * scale, screenRect[3] * scale),
                cornerRadius = CornerRadius(scale * 2.5f, scale * 2.5f),
                style = Stroke(width = strokeWidth)
            )
            val arrow = Path().apply {
                moveTo(
                    IconPoints.arrowPoints[0] * scale,
                    IconPoints.arrowPoints[1] * scale
                )
                // i takes only the values 2 and 4, so arrowPoints supplies three points: the
                // move-to at indices 0 to 1 and two line-to points. Together they form one bent
                // line with a rounded join.
                for (i in 2 until 6 step 2) {
                    lineTo(
                        IconPoints.arrowPoints[i] * scale,
                        IconPoints.arrowPoints[i + 1] * scale
                    )
                }
            }
            drawPath(
                path = arrow,
                color = highlightColor,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            // Each segment array holds x1, y1, x2, y2 in grid units, and is scaled point by point
            // before being drawn.
            listOf(IconPoints.firstSegment, IconPoints.secondSegment, IconPoints.thirdSegment).forEach { segment ->
                drawLine(
                    highlightColor,
                    scaledPoint(scale, segment[0], segment[1]),
                    scaledPoint(scale, segment[2], segment[3]),
                    strokeWidth,
                    cap = StrokeCap.Round
                )
            }
        }

        "gesture-guide" -> {
            // Closed outline of two panels meeting at a seam on x 12. Each outer edge is straight
            // from y 4 to 19, and the top and bottom edges curve through quadratic control points
            // at y 2.5 and 17.5.
            val body = Path().apply {
                moveTo(scale * 12f, scale * 5f)
                quadraticTo(scale * 8f, scale * 2.5f, scale * 3f, scale * 4f)
                lineTo(scale * 3f, scale * 19f)
                quadraticTo(scale * 8f, scale * 17.5f, scale * 12f, scale * 20f)
                quadraticTo(scale * 16f, scale * 17.5f, scale * 21f, scale * 19f)
                lineTo(scale * 21f, scale * 4f)
                quadraticTo(scale * 16f, scale * 2.5f, scale * 12f, scale * 5f)
                close()
            }
            drawPath(
                path = body,
                color = highlightColor,
                style = Stroke(
                    width = 1.7f * scale,
                    join = StrokeJoin.Round
                )
            )
            // The seam line joins the path's top and bottom meeting points, (12, 5) and (12, 20).
            // Each side then gets two short slanted strokes.
            drawStroke(highlightColor, scale, 12f, 5f, 12f, 20f)
            drawStroke(highlightColor, scale, 6f, 8f, 9f, 8.5f)
            drawStroke(highlightColor, scale, 6f, 11.5f, 9f, 12f)
            drawStroke(highlightColor, scale, 15f, 8.5f, 18f, 8f)
            drawStroke(highlightColor, scale, 15f, 12f, 18f, 11.5f)
        }

        // Unknown names fall back to three horizontal bars; "grip" draws them shorter.
        else -> {
            // Bars sit at y 7, 12 and 17. Default bars run from x 5 to 19 (14 units); "grip" uses
            // x 8 to 16 (8 units).
            listOf(7f, 12f, 17f).forEach { y ->
                drawStroke(
                    highlightColor,
                    scale,
                    if (name == "grip") 8f else 5f,
                    y,
                    if (name == "grip") 16f else 19f,
                    y
                )
            }
        }
    }
}
