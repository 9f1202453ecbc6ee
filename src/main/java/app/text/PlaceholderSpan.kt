package app.text

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.FontMetricsInt
import android.text.style.ReplacementSpan
import kotlin.math.ceil
import kotlin.math.min

class PlaceholderSpan : ReplacementSpan() {
    lateinit var fontMetrics: FontMetricsInt
        private set
    private var width = 0
    private var height = 0
    private var laidOut = false

    val laidOutHeight: Int
        /**
         * @return the height of the span; only available once it has been laid out.
         */
        get() {
            if (!laidOut) {
                throw IllegalStateException("PlaceholderSpan is not laid out yet.")
            }
            return height
        }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,fm: FontMetricsInt?): Int {
        laidOut = true

        val textSize: Float = paint.textSize
        fontMetrics = paint.fontMetricsInt

        if (fontMetrics.descent <= fontMetrics.ascent) {
            throw IllegalArgumentException("Invalid fontMetrics: line height can not be negative.")
        }

        this.width = ceil(0.0f).toInt()
        this.height = ceil(0.0f).toInt()

        if (fm != null) {
            fm.ascent = fontMetrics.ascent
            fm.descent = fontMetrics.descent
            fm.leading = fontMetrics.leading

            // It is necessary to ensure the line height is at least `height`.
            if (fm.ascent > -this.laidOutHeight) {
                fm.ascent = -this.laidOutHeight
            }
            // The `top` and `bottom` define the maximum bounds of the ascent and descent.
            fm.top = min(fontMetrics.top, fm.ascent)
            fm.bottom = kotlin.math.max(fontMetrics.bottom, fm.descent)
        }

        if (!laidOut) {
            throw IllegalStateException("PlaceholderSpan is not laid out yet.")
        }
        return this.width
    }
}
