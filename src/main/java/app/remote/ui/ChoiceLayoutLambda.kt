package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** Compose content: a row list (mode 0), or a label/value pair laid out by the available width (mode 1). */
@Suppress("UNCHECKED_CAST")
internal class ChoiceLayoutLambda {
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

    /** Mode 0 ignores [scope]; mode 1 lays out by its maximum width. */
    @Composable
    fun Content(scope: BoxWithConstraintsScope?) {
        when (mode) {
            0 -> {
                val rows = first as List<Any?>;
                val chrome = scale;
                val pick = second as (Any?) -> Any?;
                AppBarComponents.showRowList(rows, Modifier.width(chrome.dp), null, pick)
            }

            1 -> {
                val modifier = Modifier;
                // Side by side when there is room and the font is not scaled up; stacked otherwise.
                // A width of exactly 360 counts as room, and a scale of exactly 1.2 still gets the
                // side-by-side layout.
                if (scope!!.maxWidth.value.compareTo(360f) >= 0 && !(scale > 1.2f)) {
                    val title = first as String;
                    val value = second as String;
                    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The fractions 0.45 and 0.55 add up to 1, so the title and value share
                        // the row. On a width of 400 that is 180 and 220.
                        Text(title, Modifier.weight(0.45f, true).padding(end = 12.dp), color = ThemeColors.labelText, fontSize = 14.sp)
                        Text(value, Modifier.weight(0.55f, true), color = ThemeColors.valueText, fontSize = 15.sp, textAlign = TextAlign.End)
                    }
                } else {
                    val title = first as String;
                    val value = second as String;
                    // Puts 5 units of space between the stacked title and value.
                    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                        // The stacked texts get no modifier, unlike the weighted ones in the row
                        // branch.
                        Text(title, color = ThemeColors.labelText, fontSize = 14.sp)
                        Text(value, color = ThemeColors.valueText, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
