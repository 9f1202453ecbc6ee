/*
 * Compose pieces for a list of connection records: a filter row of two dropdowns, one row per
 * record, a bottom sheet with a record's details, a loading spinner and a labelled refresh row.
 * FilterPanel turns the device list into dropdown options and sends each choice back through
 * ConnectionRecordsController.updateFilter as a copy of the current filter. SessionItem builds a
 * record's title, detail text and status badge from the PresenceText helpers, and SessionIcon
 * draws its glyph through drawSessionGlyph and drawStrokeSegment. The only state held here is each
 * dropdown's open flag and the sheet's reference time.
 */
package app.remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import account.ConnectionRecordView
import account.LoginDevicesResponse
import app.ui.ThemeColors
import java.time.Instant
import java.time.ZoneId

/**
 * spacingSmall is the corner shape behind each record's icon in SessionItem.
 */
val spacingLarge = RoundedCornerShape(18.dp)
val spacingSmall = RoundedCornerShape(12.dp)

@Composable
fun SettingRow(
    label: ActionItem,
    refresh: RefreshSubscriptionsRef,
) {
    // The fill and the border use the same 12dp rounded shape, so the outline follows the fill's
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColors.cardBackground, RoundedCornerShape(12.dp))
            .border(1.dp, ThemeColors.outline, RoundedCornerShape(12.dp))
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all remaining width through weight(1f), which keeps the refresh button
        // at the row's end however long the text is.
        Text(
            text = label.labelAt(),
            modifier = Modifier.weight(1f),
            color = ThemeColors.terminalForeground,
            fontSize = 13.sp
        )
        // The refresh value is passed straight in as the button's click handler.
        IconButton(onClick = refresh) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null
            )
        }
    }
}

@Composable
fun FilterSection(
    title: String,
    value: String,
    options: ArrayList<ConnectionRecordFilterOption>,
    selectedId: String?,
    onSelected: (ConnectionRecordFilterOption?) -> Unit
) {
    // The open flag is local to each FilterSection and survives recomposition, so the host and
    // controller menus open and close on their own.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The outline switches to the highlight colour whenever selectedId is non-null, so the
        // user can see that a filter is set. A tap anywhere on the row opens the menu.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .background(ThemeColors.fieldBackground, RoundedCornerShape(12.dp))
                .border(
                    1.dp,
                    if (selectedId != null) ThemeColors.highlight else ThemeColors.outline,
                    RoundedCornerShape(12.dp)
                )
                .clickable(role = Role.Button) { expanded = true }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title is capped at 150dp and cut with an ellipsis, so a long device name cannot
            // push the arrow out of the row.
            Text(
                text = title,
                modifier = Modifier.widthIn(max = 150.dp),
                color = ThemeColors.accentYellow,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "▾",
                color = ThemeColors.textSecondary,
                fontSize = 12.sp
            )
        }
        // Both kinds of entry close the menu before calling onSelected, so the menu is already
        // shut when the caller changes the filter.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // First entry clears the selection
            DropdownMenuItem(
                text = { Text(text = value) },
                onClick = {
                    expanded = false
                    onSelected(null)
                }
            )
            // There is one entry per option, in list order. With an empty list, only the clearing
            // entry is shown.
            for (option in options) {
                DropdownMenuItem(
                    text = { Text(text = option.name) },
                    onClick = {
                        expanded = false
                        onSelected(option)
                    }
                )
            }
        }
    }
}

@Composable
fun Placeholder() {
    // A centred 22dp spinner with 24dp of space above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = ThemeColors.ansiWhite,
            strokeWidth = 2.dp
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDialog(
    record: ConnectionRecordView,
    onDismiss: () -> Unit,
    onOpenLoginDevices: () -> Unit,
) {
    // Reference time, kept for as long as the same record is shown
    val now = remember(record) { Instant.now() }
    // skipPartiallyExpanded opens the sheet fully in one step. The sheet is at most 560dp wide.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = 560.dp,
        containerColor = ThemeColors.sheetBackground
    ) {
        // The same remembered now is passed down, so a record's details are measured against one
        // fixed instant rather than a new clock reading on each recomposition.
        SessionDetails(
            record = record,
            now = now,
            onOpenLoginDevices = onOpenLoginDevices
        )
    }
}

@Composable
fun FilterPanel(
    filter: ConnectionRecordsFilter,
    devices: LoginDevicesResponse?,
    controller: ConnectionRecordsController
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The title shows the chosen host's name, or the default label when no host is set.
        // Because a selection sets both id and name, and clearing sets both to null, the title and
        // the highlighted border change together.
        val hostTitle = (filter.hostName?.let { LiteralText(it) } ?: PresenceText.unknownLabel).labelAt()
        val hostAllLabel = PresenceText.unknownLabel.labelAt()
        // Devices with a null hostDeviceId are left out, so only devices that have one can be
        // chosen as a host. When devices is null, the list stays empty.
        val hostOptions = ArrayList<ConnectionRecordFilterOption>()
        for (device in devices?.devices ?: emptyList()) {
            val option = device.hostDeviceId?.let { ConnectionRecordFilterOption(it, device.displayName) }
            if (option != null) {
                hostOptions.add(option)
            }
        }
        // Choosing the option ("abc", "Laptop") stores hostDeviceId "abc" and hostName "Laptop".
        // The clearing entry passes null, which resets both fields. All other filter fields are
        // carried over by copy.
        FilterSection(
            title = hostTitle,
            value = hostAllLabel,
            options = hostOptions,
            selectedId = filter.hostDeviceId,
            onSelected = {
                controller.updateFilter(filter.copy(hostDeviceId = it?.deviceId, hostName = it?.name))
            }
        )
        // This mirrors the host title, but falls back to idleLabel.
        val controllerTitle = (filter.controllerName?.let { LiteralText(it) } ?: PresenceText.idleLabel).labelAt()
        val controllerAllLabel = PresenceText.idleLabel.labelAt()
        val allDevices = devices?.devices ?: emptyList()
        // Unlike the host list, every device becomes a controller option, keyed by its deviceId.
        // The list is sized to the device count up front.
        val controllerOptions = allDevices.mapTo(ArrayList(allDevices.size)) {
            ConnectionRecordFilterOption(it.deviceId, it.displayName)
        }
        FilterSection(
            title = controllerTitle,
            value = controllerAllLabel,
            options = controllerOptions,
            selectedId = filter.controllerDeviceId,
            onSelected = {
                controller.updateFilter(filter.copy(controllerDeviceId = it?.deviceId, controllerName = it?.name))
            }
        )
    }
}

@Composable
fun SessionIcon(
    record: ConnectionRecordView
) {
    // Running sessions are drawn in the terminal foreground colour and finished ones in ansiWhite,
    // for both the text glyph and the drawn glyph.
    val color = if (record.ongoing) ThemeColors.terminalForeground else ThemeColors.ansiWhite
    // Finished terminal sessions show a prompt glyph instead of the drawn icon
    if (!record.ongoing && record.kind == "terminal") {
        Text(
            text = ">_",
            color = color,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        )
        // The early return skips the Canvas, so drawSessionGlyph's terminal branch only draws for
        // records that are still ongoing.
        return
    }
    // The canvas is 22dp square, which sets the scale used by drawSessionGlyph.
    Canvas(modifier = Modifier.size(22.dp)) {
        drawSessionGlyph(record, color)
    }
}

/**
 * Each unit coordinate is multiplied by scale. With scale 44, (0.2, 0.3) becomes (8.8, 13.2) in
 * pixels. Only the stroke's width is used; the cap is always round.
 */
fun DrawScope.drawStrokeSegment(
    color: Color,
    scale: Float,
    stroke: Stroke,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float
) {
    drawLine(
        color = color,
        start = Offset(startX * scale, startY * scale),
        end = Offset(endX * scale, scale * endY),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round
    )
}

@Composable
fun SessionItem(
    record: ConnectionRecordView,
    zone: ZoneId,
    onClick: () -> Unit
) {
    // A running session's detail names only the controller. A finished one joins the controller,
    // kind and outcome labels, and listOfNotNull drops any that are null. Because outcomeLabel is
    // null unless the result is "rejected", a normal finish shows at most two parts.
    val detailText: ActionItem = if (record.ongoing) {
        ResourceText(2131689770, listOf(PresenceText.partyLabel(record.controller)))
    } else {
        JoinedParts(
            2131689773,
            listOfNotNull(
                PresenceText.partyLabel(record.controller),
                PresenceText.sessionKindLabel(record.kind),
                PresenceText.outcomeLabel(record.result)
            )
        )
    }
    val detail = detailText.labelAt()
    val title = PresenceText.partyLabel(record.host).labelAt()
    // Title and detail are formatted into one spoken description.
    val description = stringResource(2131690282, title, detail)
    // mergeDescendants folds the children into a single accessibility node, so a screen reader
    // announces the combined description once instead of each Text separately. The 72dp minimum
    // height keeps the tap target tall even with one line of detail.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) { contentDescription = description },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(ThemeColors.iconBackground, spacingSmall),
            contentAlignment = Alignment.Center
        ) {
            SessionIcon(record = record)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                color = ThemeColors.accentYellow,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(3.dp))
            // The detail may wrap to two lines before it is cut. It takes the foreground colour
            // while the session is running.
            Text(
                text = detail,
                color = if (record.ongoing) ThemeColors.terminalForeground else ThemeColors.textSecondary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            horizontalAlignment = Alignment.End
        ) {
            // The time column always shows the formatted end time in the given zone, even for a
            // running record.
            Text(
                text = PresenceText.formatTime(record.endedAt, zone),
                color = ThemeColors.accentYellow,
                fontSize = 15.sp
            )
            // When statusLabel returns null, neither the badge nor its spacer is drawn.
            val status = PresenceText.statusLabel(record)
            if (status != null) {
                Spacer(modifier = Modifier.height(4.dp))
                // highlighted equals ongoing, so only running sessions get the pill border. The
                // 999dp radius rounds the ends fully at any text width.
                if (record.highlighted) {
                    Text(
                        text = status.labelAt(),
                        modifier = Modifier
                            .border(1.dp, ThemeColors.highlight, RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = ThemeColors.ansiWhite,
                        fontSize = 12.sp
                    )
                } else {
                    Text(
                        text = status.labelAt(),
                        color = ThemeColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * The record's icon in unit coordinates (SessionIcon's canvas): a terminal prompt for terminal sessions, a screen on
 * a stand for remote and preview sessions, a ring with a stroke through its top for the power kinds (wake, power,
 * sleep) and every other kind. The shapes are a guess: the first commit names only the function.
 */
fun DrawScope.drawSessionGlyph(record: ConnectionRecordView, color: Color) {
    // Scaling by the shorter side keeps every shape inside the canvas and unstretched, even if the
    // canvas is not square.
    val scale = size.minDimension
    // The 1.75dp width is converted to pixels here, so lines keep the same look at every screen
    // density.
    val stroke = Stroke(width = 1.75.dp.toPx(), cap = StrokeCap.Round)
    when (record.kind) {
        "terminal" -> {
            // The first two segments meet at (0.45, 0.5) to form a chevron. The third is a flat
            // cursor line at y 0.72, from x 0.55 to 0.8.
            drawStrokeSegment(color, scale, stroke, 0.2f, 0.3f, 0.45f, 0.5f)
            drawStrokeSegment(color, scale, stroke, 0.45f, 0.5f, 0.2f, 0.7f)
            drawStrokeSegment(color, scale, stroke, 0.55f, 0.72f, 0.8f, 0.72f)
        }
        "remote", "preview" -> {
            // The screen spans x 0.1 to 0.9 and y 0.15 to 0.7. The stand's post then runs from the
            // screen's bottom edge at y 0.7 down to the base at y 0.85.
            drawRect(color, Offset(0.1f * scale, 0.15f * scale), Size(0.8f * scale, 0.55f * scale), style = stroke)
            drawStrokeSegment(color, scale, stroke, 0.5f, 0.7f, 0.5f, 0.85f)
            drawStrokeSegment(color, scale, stroke, 0.3f, 0.85f, 0.7f, 0.85f)
        }
        else -> {
            // The ring, centred at y 0.55 with radius 0.35, spans y 0.2 to 0.9. The vertical
            // segment from y 0.1 to 0.45 crosses its top edge.
            drawCircle(color, radius = 0.35f * scale, center = Offset(0.5f * scale, 0.55f * scale), style = stroke)
            drawStrokeSegment(color, scale, stroke, 0.5f, 0.1f, 0.5f, 0.45f)
        }
    }
}

/** The outcome part of a finished record's detail: only a rejected connection names it ("connected" adds nothing). */
fun PresenceText.outcomeLabel(result: String): ResourceString? =
    if (result == "rejected") ResourceString(2131689752) else null

/** The badge under a record's time: "in use" while the session runs, else its duration (none when rejected). */
fun PresenceText.statusLabel(record: ConnectionRecordView): ResourceString? =
    if (record.ongoing) activeLabel else durationText(record)

/** A running session's badge is drawn with a border. */
val ConnectionRecordView.highlighted: Boolean
    get() = ongoing
