/*
 * Renders a terminal snapshot as a scrollable column of single-line texts inside a constrained
 * box, and reports how many character columns and rows fit in it. Glyph width comes from a
 * measured sample and row height from spacing; the resulting grid size goes to itemContent
 * whenever it changes. Scrollback lines come first, then screen lines, and the cursor is passed
 * only to the screen row it sits on. A follow flag keeps the list pinned to its last line until
 * the user scrolls away, and a round button then jumps back down. Taps and long presses only set
 * the caller's MutableState flags to true; nothing here sets them back to false.
 */
package app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.terminal.TerminalScreenSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.haptics.ActionHaptics

@Composable
fun BoxWithConstraintsScope.ThumbnailGridContent(
    textMeasurer: TextMeasurer,
    context: Context,
    pdfDocument: TerminalScreenSnapshot?,
    pageCache: ActionHaptics,
    key: String,
    pinned: MutableState<Boolean>,
    textStyle: TextStyle,
    firstVisible: MutableState<Boolean>,
    lastVisible: MutableState<Boolean>,
    zoomLevel: MutableState<Boolean>,
    density: Density,
    itemContent: (Pair<Int, Int>) -> Unit,
    spacing: Float,
    onPageChange: CoroutineScope
) {
    // The sample is measured again only when the style or density changes, not on every
    // recomposition.
    val result = remember(textStyle, density) {
        textMeasurer.measure(AnnotatedString("MMMMMMMMMM"), textStyle)
    }
    // Averages over ten glyphs to get one cell width; for example, a 96 px sample gives 9.6 px per
    // column.
    val charWidth = result.size.width / 10.0f
    // spacing is read as an sp value and converted to pixels, so it acts as the row height.
    val cellHeight = with(density) { spacing.sp.toPx() }
    val maxWidthPx = with(density) { maxWidth.toPx() }
    val maxHeightPx = with(density) { maxHeight.toPx() }
    // Truncates to whole cells: 1080 px at 9.6 px gives 112 columns. A zero width (empty
    // measurement) falls back to 80 instead of dividing by zero.
    val availableColumns = if (charWidth > 0f) (maxWidthPx / charWidth).toInt() else 80
    // Same truncation for rows, with 24 as the fallback when the row height is zero.
    val rows = if (cellHeight > 0f) (maxHeightPx / cellHeight).toInt() else 24
    // Keyed on both counts, so itemContent fires once per grid-size change rather than on each
    // recomposition.
    LaunchedEffect(availableColumns, rows) {
        itemContent(availableColumns to rows)
    }

    // Rebuilt only when a different snapshot instance arrives. A null snapshot gives an empty
    // list, which also hides the jump button and skips auto-scrolling.
    val pageImages = remember(pdfDocument) {
        if (pdfDocument != null) {
            // Scrollback rows never get a cursor column; only rows from lines can.
            pdfDocument.scrollback.map { line -> TerminalScreen.buildLine(line, null) } +
                pdfDocument.lines.mapIndexed { pageIndex, line ->
                    val appear = pdfDocument.cursorVisible && pageIndex == pdfDocument.cursorY
                    TerminalScreen.buildLine(line, if (appear) pdfDocument.cursorX else null)
                }
        } else {
            emptyList()
        }
    }
    // Used only as the contentType below; it is 0 without a snapshot.
    val width = pdfDocument?.cols ?: 0
    val listState = rememberLazyListState()
    // True while the list follows its last line.
    val hasZoomedPage = remember { mutableStateOf(true) }
    // A new key forces following back on, even if the user had scrolled up before.
    LaunchedEffect(key) {
        hasZoomedPage.value = true
    }
    LaunchedEffect(listState) {
        // Scrolling up makes canScrollForward true and turns following off; reaching the end again
        // turns it back on.
        snapshotFlow { !listState.canScrollForward }.collect { hasZoomedPage.value = it }
    }
    // Runs when the line count, the snapshot or the row count changes. It jumps without animation,
    // and only while following, so a user reading older lines is not pulled down.
    LaunchedEffect(pageImages.size, pdfDocument, rows) {
        if (hasZoomedPage.value && pageImages.isNotEmpty()) listState.scrollToItem(pageImages.size - 1)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Tap and long press are distinguished by the gesture detector; they set separate
                // flags.
                detectTapGestures(onTap = {
                    pinned.value = true
                    firstVisible.value = true
                }, onLongPress = {
                    if (!listState.isScrollInProgress) {
                        lastVisible.value = true
                        zoomLevel.value = true
                    }
                })
            },
        state = listState
    ) {
        // Every item shares the same contentType, the column count, so all rows are
        // interchangeable for item reuse.
        items(count = pageImages.size, contentType = { width }) { index ->
            Text(pageImages[index], style = textStyle, maxLines = 1, softWrap = false)
        }
    }

    // Shown only while the user has scrolled away from the end and there is something to scroll
    // to.
    if (!hasZoomedPage.value && pageImages.isNotEmpty()) {
        OutlinedIconButton(
            onClick = {
                onPageChange.launch {
                    // Set before scrolling so the button disappears at once instead of waiting for
                    // snapshotFlow to see the end reached.
                    hasZoomedPage.value = true
                    listState.scrollToItem(pageImages.size - 1)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp)
                .size(44.dp)
                .background(TerminalColors.buttonBackground, CircleShape)
                .border(1.dp, TerminalColors.buttonBorder, CircleShape)
                .semantics { role = Role.Button },
            shape = CircleShape
        ) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
        }
    }
}
