package app.remote.ui

import actions.RowActions
import android.widget.Toast
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import notices.Notices
import palette.AppColors

object ActionButton {
    val accentColor = AppColors.accent
    val dividerColor = Color.White.copy(alpha = 0.1f)
    val overlayColor = Color.White.copy(alpha = 0.08f)
    val smallShape = RoundedCornerShape(8.dp)
    val itemSpacing = 8.dp
    val cardShape = RoundedCornerShape(8.dp)
    val horizontalPadding = 16.dp
    val contentPadding = 16.dp
    val mediumShape = RoundedCornerShape(12.dp)
    val emphasizedEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
    /**
     * The 50 is a percentage of the shorter side, which makes the ends fully round.
     */
    val pillShape = RoundedCornerShape(50)
    /**
     * Reads outside a provider get false. A change to a static local recomposes the whole subtree
     * it is provided to.
     */
    val LocalPrimaryState = staticCompositionLocalOf { false }
    val LocalSecondaryState = staticCompositionLocalOf { false }
    val chipShape = RoundedCornerShape(9.dp)
    val iconSize = 58.dp

    /**
     * Both sides use the same factor, so a scale of 1.5 turns 40 by 20 into 60 by 30.
     */
    fun scaleSize(scale: Float, width: Float, height: Float) = Size(width * scale, height * scale)

    @Composable
    fun renderTitledOption(
        section: DialogRow,
        isSelected: Boolean,
        isEnabled: Boolean,
        animatedColor: ActionItem?,
        content: (Int) -> Unit,
        showChevron: Boolean
    ) {
        val context = LocalContext.current
        Column(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            // Keyed on showChevron and context so the callback is rebuilt whenever either changes.
            val onDisabledClick = remember(showChevron, context) {
                { option: PlanOption ->
                    if (showChevron && option.disabled) {
                        Toast.makeText(context, option.value.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The selected id picks the highlighted option, and isSelected decides whether the
            // options can be clicked. hasChevron sends every row through showHeaderList.
            renderGroupedSections(
                section.options,
                section.selectedId,
                isSelected,
                onDisabledClick,
                hasChevron = true,
                mainContent = content
            )

            // The notice is only shown while an enabled option has a value of at most 60.
            val notice = Notices.noticeFor(showChevron)
                ?.takeIf { section.options.any { !it.disabled && it.value <= 60 } }
            if (notice != null) {
                Text(
                    stringOf(notice),
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = AppColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            section.note?.let {
                Text(
                    it.asString(),
                    modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                    color = AppColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            // The polite live region lets accessibility services announce the progress text when
            // it appears, without interrupting.
            if (isEnabled) {
                Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = AppColors.progress,
                        strokeWidth = 1.5.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringOf(TextRes(2131689876)),
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = AppColors.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            // Also a polite live region, so a changed message is read out once it is shown.
            if (animatedColor != null) {
                Text(
                    animatedColor.asString(),
                    modifier = Modifier.padding(bottom = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    color = AppColors.highlight,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

    @Composable
    fun renderSelectionRow(
        section: DialogRow,
        isSelected: Boolean,
        item: ActionItem?,
        onChange: (Int) -> Unit,
        lastItem: Int?,
        onSelectionPreview: Boolean,
        actions: RowActions
    ) {
        val context = LocalContext.current
        // The notice is only shown while at least one option is enabled.
        val notice = Notices.noticeFor(onSelectionPreview)?.takeIf {
            section.primaryOptions.any { !it.disabled } || section.secondaryOptions.any { !it.disabled }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            Column {
                val onDisabledClick = { option: PlanOption ->
                    if (onSelectionPreview && option.disabled) {
                        Toast.makeText(context, option.value.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
                // Both groups share the same highlighted value and the same callbacks.
                renderGroupedSections(section.primaryOptions, lastItem, isSelected, onDisabledClick, mainContent = onChange)
                // The spacer is added only when a second group exists, so a single group leaves no
                // trailing gap.
                if (section.secondaryOptions.isNotEmpty()) {
                    Spacer(Modifier.height(itemSpacing))
                    renderGroupedSections(section.secondaryOptions, lastItem, isSelected, onDisabledClick, mainContent = onChange)
                }
                notice?.let {
                    Text(stringOf(it), color = AppColors.muted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                item?.let {
                    Text(it.asString(), color = AppColors.highlight, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
        // These rows are emitted outside the padded box, which is why the footer repeats
        // horizontalPadding itself.
        section.autoToggle?.let {
            CheckboxItem(stringOf(SharedTexts.toggleLabel), it, actions.onToggle, isSelected)
        }
        section.footer?.let {
            Text(
                it.asString(),
                modifier = Modifier.padding(start = horizontalPadding, top = 2.dp, end = horizontalPadding, bottom = 6.dp),
                color = AppColors.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }

    @Composable
    fun renderLabel(title: ActionItem) {
        Text(
            title.asString(),
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp).semantics { heading() },
            color = AppColors.muted,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }

    @Composable
    fun renderGroupedSections(
        section: List<PlanOption>,
        isExpanded: Any?,
        showExpansionBadge: Boolean,
        content: (PlanOption) -> Unit,
        reduceMotion: Int = 6,
        containIndication: Boolean = false,
        hasChevron: Boolean = false,
        mainContent: (Int) -> Unit
    ) {
        // Splits the options into rows of at most reduceMotion items, so 14 options with the
        // default 6 give rows of 6, 6 and 2. chunked throws when reduceMotion is zero or negative,
        // and an empty list draws nothing.
        val target = section.chunked(reduceMotion)
        target.forEachIndexed { index, row ->
            if (index > 0) {
                Spacer(Modifier.height(itemSpacing / 2))
            }
            // Labels are built once per row so that the sizing path and the drawn Text use the
            // same strings.
            val labels = row.map { option ->
                if (containIndication) {
                    option.label.asString()
                } else {
                    // The detail goes on a second line, which is why the Text below allows two
                    // lines unless containIndication is set.
                    option.detail?.let { "${option.label.asString()}\n${it.asString()}" }
                        ?: option.label.asString()
                }
            }
            val rowContent: @Composable () -> Unit = {
                Row(horizontalArrangement = Arrangement.spacedBy(itemSpacing / 2)) {
                    row.forEachIndexed { position, option ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(smallShape)
                                .background(if (option.value == isExpanded) dividerColor else overlayColor)
                                .clickable(enabled = showExpansionBadge) {
                                    // Disabled options go to content with the whole option, and
                                    // enabled ones go to mainContent with just the value. Neither
                                    // is called while showExpansionBadge is false, because the
                                    // click is turned off then.
                                    if (option.disabled) content(option) else mainContent(option.value)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(labels[position], maxLines = if (containIndication) 1 else 2)
                        }
                    }
                }
            }

            if (hasChevron) {
                // Only the first line of every label is used to size the row.
                showHeaderList(labels.map { it.substringBefore('\n') }, row.size, rowContent)
            } else {
                rowContent()
            }
        }
    }

    @Composable
    fun renderTextSection(section: String, animate: Boolean, contentColor: (Boolean) -> Unit) {
        val context = LocalContext.current
        BoxWithContent(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(section, modifier = Modifier.weight(1f))
                Switch(checked = animate, onCheckedChange = contentColor)
            }
        }
    }
}
