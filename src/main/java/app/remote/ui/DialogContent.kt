/*
 * Draws one of six small dialog pieces chosen by kind, all tied to the same Boolean MutableState.
 * Kind 0 is a text whose colour follows the state. Kinds 1 to 5 build click handlers around the
 * state and pass them to a device row, compliance rows or buttons. Handlers are kept with
 * remember, so recompositions reuse the same instances.
 */
package app.remote.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.remote.compliance.ComplianceRow
import app.remote.dialogs.ResetAction
import app.remote.theme.ButtonStyle
import app.remote.theme.DialogButton

class DialogContent(
    val kind: Int,
    val selectedState: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        when (kind) {
            0 -> {
                // Reading selectedState.value here subscribes the text to the state, so any change
                // recolours it on the next recomposition.
                Text(
                    stringResource(2131690955),
                    color = if (selectedState.value) SelectionColors.selected else SelectionColors.unselected,
                )
            }
            1 -> {
                val kindLaptop = DeviceKind.LAPTOP
                val message = stringResource(2131689790)
                val onClick = remember { StateActions(27, selectedState) }
                DeviceOptionRow(kindLaptop, message, onClick as () -> Any?)
            }
            2 -> {
                val okLabel = stringResource(android.R.string.ok)
                // Only this handler is keyed on selectedState. If a different state object is
                // passed it is rebuilt, while the unkeyed handlers keep the state they first
                // captured.
                val onClick = remember(selectedState) { StateSetters(13, selectedState) }
                DialogButton(okLabel, onClick as () -> Any?)
            }
            3 -> {
                // Three compliance rows, each with a handler built once.
                val firstTitle = stringResource(2131690640)
                val firstSummary = stringResource(2131690639)
                val firstAction = remember { StateSetters(24, selectedState) }
                ComplianceRow(firstTitle, firstSummary, firstAction as () -> Any?)
                val secondTitle = stringResource(2131690627)
                val secondSummary = stringResource(2131690626)
                val secondAction = remember { StateSetters(25, selectedState) }
                ComplianceRow(secondTitle, secondSummary, secondAction as () -> Any?)
                val thirdTitle = stringResource(2131690658)
                val thirdSummary = stringResource(2131690657)
                val thirdAction = remember { StateSetters(26, selectedState) }
                ComplianceRow(thirdTitle, thirdSummary, thirdAction as () -> Any?)
            }
            4 -> {
                val label = stringResource(2131690611)
                val onClick = remember { StateSetters(27, selectedState) }
                DialogButton(label, onClick as () -> Any?)
            }
            else -> {
                // Every kind not matched above, including negative values, lands here and shows a
                // single button in PRIMARY style.
                val label = stringResource(2131690632)
                val onClick = remember { ResetAction(1, selectedState) }
                DialogButton(label, onClick as () -> Any?, null, ButtonStyle.PRIMARY)
            }
        }
    }
}
