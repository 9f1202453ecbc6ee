/*
 * Lays out a picker of quality options inside a BoxWithConstraints scope, followed by optional
 * resolution and custom-size groups. It derives a column count from the available width, swaps in
 * a width-based video tier for the selected adaptive option, and passes each group to
 * renderGroupedSections with an object built from context, remembered across recompositions. Title
 * text, an extra VideoQuality label shown only for 4k, and footer text sit between the quality
 * group and the rest. Quality picks go to onSelect, while resolution and custom picks go to the
 * callbacks held by sections.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

class QualityPickerContent(
    val model: RemoteMediaChoices,
    val showLabels: Boolean,
    val context: Context,
    val darkMode: Boolean,
    val onSelect: (RemoteQualityOption) -> Unit,
    val title: LabelProvider,
    val footer: LabelProvider,
    val sections: SampleBuffer,
    val selectedIndex: Int?
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val maxWidth = scope.maxWidth
        // maxWidth.value is in dp; 6dp is kept aside, and each gap between neighbouring options
        // takes another 2dp.
        val availableWidth = maxWidth.value - 6.0f
        val qualities = model.quality
        val gutterPx = 2.0f
        val gutterWidth = (qualities.size - 1) * gutterPx
        val viewMinWidth = availableWidth - gutterWidth
        // One row when every option gets at least 56dp, otherwise the options are split over two rows.
        val columns = if (qualities.size <= 0) {
            // An empty list still gets one column, so the count passed on is never zero.
            1
        } else {
            // An infinite max width, and the NaN that can follow from it, falls back to the
            // two-row split instead of a single row.
            val isUnbounded = viewMinWidth.isInfinite() || viewMinWidth.isNaN()
            if (!isUnbounded) {
                if (viewMinWidth / qualities.size >= 56.0f) qualities.size else (qualities.size + 1) / 2
            } else {
                (qualities.size + 1) / 2
            }
        }
        Column(Modifier.fillMaxWidth()) {
            val qualitySelected = model.qualitySelected
            val displayedQualities = qualities.map { quality ->
                val value = quality.value
                // Only the adaptive option, and only while it is the selected one, gets its
                // videoQuality replaced by VideoQuality.tierForWidth(selectedIndex); all other
                // options are passed unchanged.
                if (value == "adaptive" && qualitySelected == value) {
                    val selectedIndex1 = selectedIndex
                    quality.copy(
                        videoQuality = VideoQuality.tierForWidth(
                            selectedIndex1
                        )
                    )
                } else quality
            }
            val selectedQuality = qualitySelected
            val showLabels1 = showLabels
            // Keyed on context and darkMode, so the object is rebuilt only when either of them
            // changes.
            val baseDocument = remember(context, darkMode) { MediaQualitySpeaker(context, darkMode) }
            renderGroupedSections(
                qualities = displayedQualities,
                selectedQuality = selectedQuality,
                showLabels = showLabels1,
                playableMediaScanDoneSignal = baseDocument,
                columns = columns,
                qualityFlag = true,
                onSelect = onSelect
            )
            // The extra label appears when either the quality or the resolution selection is "4k";
            // otherwise listOfNotNull drops it, and the title and footer still show in that order.
            val sections2 = if (qualitySelected == "4k" || model.resolutionSelected == "4k") VideoQuality.labelHd else null
            for (p : LabelProvider in listOfNotNull(title, sections2, footer)) {
                val labelAt = p.labelAt(0)
                Text(
                    text = labelAt,
                    modifier = Modifier.padding(top = 2.dp, bottom = 6.dp).semantics {
                    },
                    color = ThemeColors.AccentBlue,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            // Unlike the quality group, the resolution group passes no column count, and it is
            // skipped entirely when there are no resolutions.
            if (model.resolutions.isNotEmpty()) {
                renderLabel(MediaSettings.referralRes)
                val resolutionLabels = remember(MediaSettings, context, darkMode) {
                    RemoteOptionLabeler(context, darkMode, 1)
                }
                renderGroupedSections(
                    qualities = model.resolutions,
                    selectedQuality = model.resolutionSelected,
                    showLabels = showLabels,
                    playableMediaScanDoneSignal = resolutionLabels,
                    onSelect = sections.onResolutionSelected
                )
            }
            if (model.custom.isNotEmpty()) {
                renderLabel(MediaSettings.fitScreenRes)
                val customLabels = remember(MediaSettings, context) {
                    CustomOptionLabeler(context)
                }
                // The custom group always uses five columns, whatever the width available.
                renderGroupedSections(
                    qualities = model.custom,
                    selectedQuality = model.customSelected,
                    showLabels = showLabels,
                    playableMediaScanDoneSignal = customLabels,
                    columns = 5,
                    onSelect = sections.onCustomSelected
                )
            }
        }
    }
}
