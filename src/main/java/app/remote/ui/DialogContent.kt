package app.remote.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.remote.compliance.ComplianceRow
import app.remote.dialogs.ResetAction
import app.remote.theme.ButtonStyle
import app.remote.theme.DialogButton

/**
 * Dialog fragments selected by kind. They all read or change the same Boolean state, and any kind
 * above 4 renders the primary reset button.
 */
class DialogContent(
    val kind: Int,
    val selectedState: MutableState<Boolean>
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0 -> {
                val composer = p2 as Composer
                // Flags 0x11 equal to 16 mean the parameters are unchanged. A skipping composer
                // then leaves early and keeps the earlier output.
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                // The text colour follows the state: selected colours while it is true, unselected
                // colours otherwise.
                Text(
                    stringResource(2131690955, composer), null,
                    if (selectedState.value) SelectionColors.selected else SelectionColors.unselected,
                    0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 131066
                )
                Unit
            }
            1 -> {
                val composer = p2 as Composer
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                val kindLaptop = DeviceKind.LAPTOP
                val message = stringResource(2131689790, composer)
                composer.startReplaceGroup(-131263358)
                // The handler is remembered without keys, so it is built once for this position
                // and holds the state it captured then.
                var onClick = composer.rememberedValue()
                if (onClick === Composer.Empty) {
                    onClick = StateActions(27, selectedState)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                DeviceOptionRow(kindLaptop, message, onClick as () -> Any?, composer, 390)
                Unit
            }
            2 -> {
                val composer = p2 as Composer
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                val okLabel = stringResource(android.R.string.ok, composer)
                composer.startReplaceGroup(976945834)
                // Unlike the other kinds, this handler is keyed on the state object, so a
                // different state instance gets a fresh handler.
                val invalid = composer.changed(selectedState)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = StateSetters(13, selectedState)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                DialogButton(okLabel, onClick as () -> Any?, null, null, false, false, 0, composer, 0, 124)
                Unit
            }
            3 -> {
                val composer = p2 as Composer
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                // Three compliance rows, each with its own replace group and a handler built once.
                val firstTitle = stringResource(2131690640, composer)
                val firstSummary = stringResource(2131690639, composer)
                composer.startReplaceGroup(1583811782)
                var firstAction = composer.rememberedValue()
                if (firstAction === Composer.Empty) {
                    firstAction = StateSetters(24, selectedState)
                    composer.updateRememberedValue(firstAction)
                }
                composer.endReplaceGroup()
                ComplianceRow(firstTitle, firstSummary, firstAction as () -> Any?, composer, 384)
                val secondTitle = stringResource(2131690627, composer)
                val secondSummary = stringResource(2131690626, composer)
                composer.startReplaceGroup(1583817389)
                var secondAction = composer.rememberedValue()
                if (secondAction === Composer.Empty) {
                    secondAction = StateSetters(25, selectedState)
                    composer.updateRememberedValue(secondAction)
                }
                composer.endReplaceGroup()
                ComplianceRow(secondTitle, secondSummary, secondAction as () -> Any?, composer, 384)
                val thirdTitle = stringResource(2131690658, composer)
                val thirdSummary = stringResource(2131690657, composer)
                composer.startReplaceGroup(1583823018)
                var thirdAction = composer.rememberedValue()
                if (thirdAction === Composer.Empty) {
                    thirdAction = StateSetters(26, selectedState)
                    composer.updateRememberedValue(thirdAction)
                }
                composer.endReplaceGroup()
                ComplianceRow(thirdTitle, thirdSummary, thirdAction as () -> Any?, composer, 384)
                Unit
            }
            4 -> {
                val composer = p2 as Composer
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                val label = stringResource(2131690611, composer)
                composer.startReplaceGroup(-1198055996)
                var onClick = composer.rememberedValue()
                if (onClick === Composer.Empty) {
                    onClick = StateSetters(27, selectedState)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                DialogButton(label, onClick as () -> Any?, null, null, false, false, 0, composer, 48, 124)
                Unit
            }
            else -> {
                val composer = p2 as Composer
                if (((p3 as Number).toInt() and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                val label = stringResource(2131690632, composer)
                composer.startReplaceGroup(-1308285258)
                var onClick = composer.rememberedValue()
                if (onClick === Composer.Empty) {
                    onClick = ResetAction(1, selectedState)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                // This is the only fragment that uses the primary button style.
                DialogButton(label, onClick as () -> Any?, null, ButtonStyle.PRIMARY, false, false, 0, composer, 3120, 116)
                Unit
            }
        }
    }
}
