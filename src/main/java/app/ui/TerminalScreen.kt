package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.terminal.TerminalRun

/**
 * Rows of the terminal's command book sheet (CommandSheetContent): a section caption with an optional action, and a
 * command row that sends its command, with optional move-up and delete buttons.
 */
internal object TerminalScreen {
    /** Section title; with a subtitle, that text is a button that runs action (e.g. clearing the recent commands). */
    @JvmStatic
    @Composable
    fun Caption(title: String, subtitle: String?, action: () -> Unit) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = ThemeColors.keyBarText, fontSize = 13.sp)
            if (subtitle != null) {
                TextButton(onClick = action) { Text(subtitle, color = ThemeColors.keyBarHighlight, fontSize = 13.sp) }
            }
        }
    }

    /** One command: tapping it hands the command to onSelect; moveUp and delete show their buttons only when given. */
    @JvmStatic
    @Composable
    fun ActionButton(text: String, onSelect: (String) -> Unit, moveUp: (() -> Unit)? = null, delete: (() -> Unit)? = null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                Modifier.weight(1f).clickable { onSelect(text) }.padding(vertical = 10.dp),
                color = ThemeColors.terminalText,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (moveUp != null) {
                IconButton(onClick = moveUp) { Icon(Icons.Filled.KeyboardArrowUp, null, tint = ThemeColors.keyBarText) }
            }
            if (delete != null) {
                IconButton(onClick = delete) { Icon(Icons.Filled.Delete, null, tint = ThemeColors.keyBarText) }
            }
        }
    }

    /**
     * One terminal line as text for ThumbnailGridContent; with [cursorColumn] the cell at that column is drawn in the
     * cursor colours (a line shorter than the cursor column is padded with spaces up to it).
     */
    fun buildLine(line: TerminalRun, cursorColumn: Int?): AnnotatedString = buildAnnotatedString {
        val text = line.text
        if (cursorColumn == null || cursorColumn < 0) {
            append(text)
            return@buildAnnotatedString
        }
        val padded = if (text.length <= cursorColumn) text.padEnd(cursorColumn + 1) else text
        append(padded, 0, cursorColumn)
        withStyle(SpanStyle(color = TerminalColors.cursorForeground, background = TerminalColors.cursorBackground)) {
            append(padded[cursorColumn])
        }
        append(padded, cursorColumn + 1, padded.length)
    }

    /** Reads the name typed into a terminal tab's rename field (ControllerAction's rename). */
    object AnsiParser {
        private val escapeSequence = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")

        /**
         * The name without escape sequences and control characters, trimmed, and whether it can be sent: at most 64
         * characters (the limit is a guess; no caller names one). A blank name gives null, the tab's default name.
         */
        fun finishParsing(text: String): Pair<Boolean, String?> {
            val cleaned = text.replace(escapeSequence, "").filterNot { it.isISOControl() }.trim()
            return Pair(cleaned.length <= 64, cleaned.ifEmpty { null })
        }
    }
}
