/*
 * Leading-margin span that reserves no width and acts only while drawing. On the layout's final
 * line, and only when that line is ellipsized, it moves the canvas sideways by an offset built
 * from two helper calls.
 */
package app.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import K2.f
import k1.z_2

// Shifts the canvas horizontally when the layout's last line is ellipsized.
class EllipsisMarginSpan : LeadingMarginSpan {
        /**
         * Zero keeps the text unindented, because the span's only effect is the translation in
         * drawLeadingMargin.
         */
        override fun getLeadingMargin(first: Boolean): Int {
        return 0
    }

        override fun drawLeadingMargin(
        canvas: Canvas?,
        p: Paint?,
        xPos: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?
    ) {
        // With a null layout or paint nothing is drawn or moved.
        if (layout != null && p != null) {
            // The line comes from the span's start offset, so a span that begins on an earlier
            // line never causes the shift.
            val line: Int = layout.getLineForOffset(start)
            val lastLine: Int = layout.getLineCount() - 1

            if (line == lastLine) {
                z_2.a
                if (layout.getEllipsisCount(line) > 0) {
                    val lineInLayout = line
                    val layoutTmp = layout
                    var newMargin = f.f0(layoutTmp, lineInLayout, p)
                    newMargin = f.g0(layoutTmp, lineInLayout, p) + newMargin
                    // A zero sum returns early and leaves the canvas untouched.
                    if (newMargin == 0f) {
                        return
                    }
                    canvas!!.translate(newMargin, 0f)
                }
            }
        }
    }
}
