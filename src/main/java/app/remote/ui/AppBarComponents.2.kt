package app.remote.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.R
import app.remote.theme.AppColors
import kotlin.math.roundToInt

@Composable
fun DetailPairs(items: ArrayList<Pair<UiText, UiText>>) {
    for ((label, value) in items) {
        Column(Modifier.fillMaxWidth().padding(horizontal = detailHorizontalPadding, vertical = 5.dp)) {
            Text(text = label.asString(), color = AppColors.textSecondary, fontSize = 11.sp)
            Text(text = value.asString(), color = AppColors.textPrimary, fontSize = 13.sp)
        }
    }
}

@Composable
fun SelectedLabelBox(
    labels: ArrayList<String>,
    selectedIndex: Int,
    content: @Composable (Dp) -> Unit
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = LocalTextStyle.current.merge(TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Laid-out width of the selected label, capped at the available width
        val selectedWidth = labels.getOrNull(selectedIndex)?.let { label ->
            with(density) { textMeasurer.measure(label, labelStyle).size.width.toDp() }
        } ?: 0.dp
        // An index outside labels measures as 0.dp, so content always receives a width.
        content(minOf(selectedWidth, maxWidth))
    }
}

@Composable
fun FittedTitle(text: String, color: Color, fontWeight: FontWeight) {
    val transform = LocalTitleTransform.current
    val textMeasurer = rememberTextMeasurer()
    // The base size of 12sp is scaled before fitting, so the width shrink applies on top of the
    // text scale.
    val fontSize = LocalTextScale.current * 12f
    val style = LocalTextStyle.current.merge(
        TextStyle(fontSize = fontSize.sp, fontWeight = fontWeight, textAlign = TextAlign.Center, lineHeight = 18.sp)
    )
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        // Shrinks the font so a single line fits the available width
        val measuredWidth = textMeasurer.measure(text, style, maxLines = 1).size.width
        // Proportional shrink: at 12sp a title measuring 240px in a 200px slot drops to 12 × 200 /
        // 240 = 10sp. If maxWidth is unbounded it is never exceeded, so the base style is kept.
        val fittedStyle = if (measuredWidth > constraints.maxWidth && measuredWidth > 0) {
            style.copy(fontSize = (fontSize * constraints.maxWidth / measuredWidth).sp)
        } else {
            style
        }
        // The transform gets fittedStyle, so any styling it adds uses the shrunk size.
        Text(text = transform(text, fittedStyle), color = color, style = fittedStyle, maxLines = 1)
    }
}

@Composable
fun MenuGlyphIcon(modifier: Modifier) {
    Canvas(
        modifier = modifier.size(width = 15.dp, height = 21.dp),
        onDraw = remember<DrawScope.() -> Unit>(MenuGlyph) { { MenuGlyph.draw(this) } }
    )
}

@Composable
fun ActionMenu(
    rows: List<MenuRow>,
    modifier: Modifier,
    onMore: () -> Unit = {},
    onAction: (MenuRow) -> Unit
) {
    val context = LocalContext.current
    val shape = menuShape
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.3f),
                spotColor = Color.Black.copy(alpha = 0.4f)
            )
            .clip(shape)
            .background(AppColors.menuBackground, shape)
            .border(1.dp, AppColors.menuBorder, shape)
            .semantics { paneTitle = context.getString(R.string.menu_title) }
            .padding(vertical = 4.dp)
    ) {
        // An empty list still shows a labelled row, so the popup never opens blank.
        if (rows.isEmpty()) {
            MenuSectionLabel(resolveText(ResText(2131690063)))
        }
        for (row in rows) {
            when (row) {
                is ActionMenuRow -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = row.enabled, role = Role.Button, onClick = { onAction(row) })
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = row.label.asString(),
                            color = AppColors.menuText.copy(alpha = if (row.enabled) 1.0f else 0.45f),
                            fontSize = 15.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
                LoadingMenuRow -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = AppColors.accent,
                            strokeWidth = 1.5.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = resolveText(ResText(2131690069)),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = AppColors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
                is SectionMenuRow -> {
                    MenuSectionLabel(row.title.asString())
                    // This extra row calls onMore, which defaults to a no-op.
                    if (row.hasMore) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button, onClick = onMore)
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = resolveText(ResText(2131689704)),
                                color = AppColors.accent,
                                fontSize = 15.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ActionMenuPopup(
    visible: Boolean,
    reduceMotion: Boolean,
    containerWidth: Dp,
    topOffset: Dp,
    menuWidth: Dp,
    scrollOffset: () -> Float,
    rows: List<MenuRow>,
    onDismiss: () -> Unit,
    onAction: (MenuRow) -> Unit
) {
    // pointerInput(Unit) never restarts its gesture coroutine, so it reads the latest onDismiss
    // through this state instead of keeping the first lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // The tap target exists only while visible is true. During the exit fade, taps reach whatever
    // lies underneath.
    if (visible) {
        // Invisible tap target that dismisses the menu
        Box(
            Modifier
                .fillMaxHeight()
                .width(containerWidth)
                .offset { IntOffset(0, scrollOffset().roundToInt()) }
                .pointerInput(Unit) { detectTapGestures { currentOnDismiss() } }
        )
    }
    // With reduceMotion the menu only fades in. Otherwise it grows from 0.9 scale, anchored at the
    // top-right corner where the menu is placed.
    val enter = if (reduceMotion) {
        fadeIn(tween(120))
    } else {
        scaleIn(
            animationSpec = tween(160, easing = menuEasing),
            initialScale = 0.9f,
            transformOrigin = TransformOrigin(1.0f, 0.0f)
        ) + fadeIn(tween(160))
    }
    val exit = fadeOut(tween(120))
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset {
            IntOffset(
                (containerWidth - menuWidth).roundToPx(),
                scrollOffset().roundToInt() + topOffset.roundToPx()
            )
        },
        enter = enter,
        exit = exit
    ) {
        ActionMenu(rows = rows, modifier = Modifier.width(menuWidth), onAction = onAction)
    }
}

@Composable
fun MenuSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { heading() },
        color = AppColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}
