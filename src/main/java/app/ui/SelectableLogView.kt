/*
 * Builds the monospace, selectable SelectionTextView that shows the items of startState one per
 * line and selects the line at startState.index. The new view is also stored in the first slot of
 * maxWidth so other code can reach it once it is created.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Selection
import android.text.Spannable
import android.widget.TextView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb

class SelectableLogView(
    val maxLines: MutableState<Int>,
    val endState: MutableState<Int>,
    val maxWidth: Array<TextView>,
    val checkSize: Float,
    val startState: IndexedItems
) :
    Function1<Context, SelectionTextView> {
    override fun invoke(context: Context): SelectionTextView {
        val result = SelectionTextView(context, maxLines, endState)
        // Overwrites any view already held in the array's first slot.
        maxWidth[0] = result
        val v = result
        v.setTextIsSelectable(true)
        v.setHorizontallyScrolling(true)
        v.isVerticalScrollBarEnabled = true
        v.setTypeface(Typeface.MONOSPACE)
        // Unit 2 is scaled pixels, so checkSize follows the user's font scale.
        v.setTextSize(2, checkSize)
        v.setLineSpacing(0F, 1.3F)
        v.setTextColor(ThemeColors.textPrimary.toArgb())
        v.setHighlightColor(ThemeColors.accent.copy(alpha = 0.35F).toArgb())
        val text = startState.items.joinToString("\n")
        v.setText(text)
        // Character offset of the selected line: lengths of all previous lines plus their newlines
        var start = 0
        // Example: items ["ab","cde","f"] with index 2 give start 3+4=7 and end 7+1=8.
        for (line in startState.items.take(startState.index)) start += (line as String).length + 1
        val textLength = v.length()
        // Clamping keeps an index past the last line from giving offsets beyond the text; an empty
        // selection at the end results.
        if (start > textLength) start = textLength
        val end = ((startState.items.getOrNull(startState.index) as String?)?.length ?: 0) + start
        val finalEnd = if (end > v.length()) v.length() else end
        // The selection is posted to the view's message queue rather than set at once.
        v.post { Selection.setSelection(v.text as Spannable, start, finalEnd) }
        return result
    }
}
