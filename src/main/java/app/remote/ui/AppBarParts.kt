@file:JvmName("AppBarComponents")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

// Parts of the AppBarComponents facade that the Java restart lambdas call (ConditionalInvoker, FloatComposable,
// ComposableAction2, ScreenScaffoldContent, StringActionLambda, PickerRowLambda, SwitchInvoker, ArgumentLambda; ActionButton
// and ChoiceLayoutLambda call some of them in Kotlin) and no file holds.

/**
 * The icon named [name] in [tint]. Placeholder art (the first commit ships no icon art): "refresh" as ToolbarIcon draws
 * it, a glyph per other name that the code uses ("back", "more", "close", "add"), else the name's initial.
 */
@Composable
fun Icon(name: String, tint: Color, modifier: Modifier) {
    if (name == "refresh") return ToolbarIcon(name, tint, modifier)
    val glyph = when (name) {
        "back" -> "‹"
        "more" -> "⋯"
        "close" -> "×"
        "add" -> "+"
        else -> name.take(1).uppercase()
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(glyph, color = tint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A divider [height] dp thick. */
@Composable
fun Divider(height: Float) {
    HorizontalDivider(thickness = height.dp, color = ThemeColors.outline)
}

/** The round "+" mark of an add entry, in [modifier]'s place. */
@Composable
fun showAddButton(modifier: Modifier) {
    Box(modifier.size(28.dp).background(ThemeColors.surface, CircleShape), contentAlignment = Alignment.Center) {
        Icon("add", ThemeColors.textPrimary, Modifier)
    }
}

/** A box in [modifier] around [content]. */
@Composable
fun BoxWithContent(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier, content = content)
}

/** A row with a checkbox: [text], [checked]; a tap flips it ([onToggle]) while [enabled]. */
@Composable
fun CheckboxItem(text: String, checked: Boolean, onToggle: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled) { onToggle(!checked) }.padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onToggle, enabled = enabled)
        Text(text, color = if (enabled) ThemeColors.textPrimary else ThemeColors.textSecondary, fontSize = 14.sp)
    }
}

/** A setting with a switch: [label], an optional [description], [checked]; a tap runs [onClick] while [enabled]. */
@Composable
fun PickerItem(label: String, description: String?, checked: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = if (enabled) ThemeColors.textPrimary else ThemeColors.textSecondary, fontSize = 15.sp)
            if (!description.isNullOrEmpty()) Text(description, color = ThemeColors.textSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = { onClick() }, enabled = enabled)
    }
}

/** A dialog with a [title], a [message] over its [content], and "取消" ([onDismiss], as is dismissing it). */
@Composable
fun PickerDialog(title: String, message: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.main_cancel)) } },
        title = { Text(title) },
        text = {
            Column {
                if (message.isNotEmpty()) Text(message, color = ThemeColors.textSecondary, fontSize = 13.sp)
                content()
            }
        },
    )
}

/**
 * A row of [count] options sized by their [labels] (ActionButton's option rows pass each label's first line): the row
 * is at least as wide as the longest label takes [count] times, and [content] draws the options in it.
 */
@Composable
fun showHeaderList(labels: List<String>, count: Int, content: @Composable () -> Unit) {
    val measurer = rememberTextMeasurer()
    val style = LocalTextStyle.current
    val widest = labels.maxOfOrNull { measurer.measure(it, style).size.width } ?: 0
    val minWidth = with(LocalDensity.current) { (widest * count.coerceAtLeast(1)).toDp() }
    Box(Modifier.widthIn(min = minWidth)) { content() }
}

/** A list of [rows] in [modifier], one per line (a label's text, else the row's own); a tap picks it ([onSelect]). */
@Composable
fun showRowList(rows: List<Any?>, modifier: Modifier, onDismiss: (() -> Unit)? = null, onSelect: (Any?) -> Any?) {
    Column(modifier) {
        for (row in rows) {
            val text = if (row is LabelProvider) resolveStringComposable(row) else row.toString()
            Text(
                text,
                Modifier.fillMaxWidth().clickable { onSelect(row); onDismiss?.invoke() }.padding(horizontal = 16.dp, vertical = 12.dp),
                color = ThemeColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}
