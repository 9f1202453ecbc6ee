package app.theme

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.scale
import app.ui.IconPaths

/** The small pixel icons that [GlobeIcon] draws from IconPaths (24 x 24 grid). */
enum class AppIcon {
    GLOBE,
}

/** Draws [icon] in [color], scaled from its 24 x 24 grid to the size of [modifier]. */
@Composable
fun GlobeIcon(icon: AppIcon, color: Color, modifier: Modifier) {
    val paths = IconPaths.lazyDefault.value as IconPaths
    val path: Path = when (icon) {
        AppIcon.GLOBE -> paths.tertiaryPath
    }
    Canvas(modifier) {
        scale(size.width / 24f, size.height / 24f, pivot = androidx.compose.ui.geometry.Offset.Zero) {
            drawPath(path, color)
        }
    }
}
