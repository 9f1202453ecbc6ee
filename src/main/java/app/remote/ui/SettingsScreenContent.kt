/*
 * Builds the settings screen from small composable bodies, each chosen by an integer kind and
 * drawn from the shared Resources and one MutableState. A group kind draws a titled SettingsGroup
 * whose content creates a new instance of this class for the item kind it holds. Item kinds read
 * their labels from resources. Each button or SettingsItem is paired with a remembered
 * SettingsStateAction that gets its own number and the same state. Kind 7 reads the state as a
 * Screen and shows either the root title or a header for the opened sub-screen.
 */
package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.HorizontalDivider as Divider
import app.ui.ButtonWithVariant

/**
 * One class serves several composable bodies, chosen by kind; [Content] emits the chosen one.
 * Kinds 2, 4, 6 and 9, and every kind above 10, are group bodies that wrap kinds 1, 3, 5, 8 and
 * 10. Kinds 0 and 7 stand alone. Each body casts its scope to a fixed type, so running a kind with
 * the wrong scope fails with ClassCastException.
 */
class SettingsScreenContent(
    val resources: Resources,
    val state: MutableState<Any?>,
    val kind: Int,
) {
    @Composable
    fun Content(scopeArg: Any?) {
        // Any kind outside 0 through 10, negative values included, reaches the last branch and
        // renders the group around kind 10.
        when (kind) {
            0 -> {
                val scope = scopeArg as RowScope
                val text0 = resources.getString(2131690911)
                // The action is built once and then reused. Each item in this class passes a
                // different number to SettingsStateAction, together with the shared state.
                val onClick = remember { SettingsStateAction(8, state) } as () -> Unit
                // The button gets the label and the action as its two arguments. Kind 0 is the
                // only kind that builds a button rather than an item or a group.
                ButtonWithVariant(text0, onClick)
            }
            1 -> {
                val scope = scopeArg as ColumnScope
                val text0 = resources.getString(2131690957)
                // remember takes no key, so if this composable recomposes in place with a
                // different state object, it keeps the action built for the first state.
                val onClick = remember { SettingsStateAction(11, state) } as () -> Unit
                // The second text is null here, while kind 3 passes a subtitle string.
                SettingsItem(text0, null, SettingsIcon.BELL, onClick = onClick)
            }
            2 -> {
                val scope = scopeArg as LazyItemScope
                val text0 = resources.getString(2131690945)
                // The group wraps a new instance of kind 1 with the same resources and state.
                SettingsGroup(text0) { SettingsScreenContent(resources, state, 1).Content(this) }
            }
            3 -> {
                val scope = scopeArg as ColumnScope
                val text0 = resources.getString(2131690912)
                val text1 = resources.getString(2131690913)
                val onClick = remember { SettingsStateAction(14, state) } as () -> Unit
                SettingsItem(text0, text1, SettingsIcon.SHIELD, onClick = onClick)
            }
            4 -> {
                val scope = scopeArg as LazyItemScope
                val text0 = resources.getString(2131690912)
                // The group title uses the same string resource as the title of the kind 3 item it
                // wraps.
                SettingsGroup(text0) { SettingsScreenContent(resources, state, 3).Content(this) }
            }
            5 -> {
                val scope = scopeArg as ColumnScope
                // A Divider opens the group, and SettingsDivider separates the three items that
                // follow.
                Divider()
                val text0 = resources.getString(2131690903)
                // Each item remembers its own action.
                val onAccount = remember { SettingsStateAction(15, state) } as () -> Unit
                SettingsItem(text0, null, SettingsIcon.ACCOUNT, onClick = onAccount)
                SettingsDivider()
                val text1 = resources.getString(2131690906)
                val onGeneral = remember { SettingsStateAction(16, state) } as () -> Unit
                SettingsItem(text1, null, SettingsIcon.SLIDERS, onClick = onGeneral)
                SettingsDivider()
                val text2 = resources.getString(2131690936)
                val onHelp = remember { SettingsStateAction(17, state) } as () -> Unit
                SettingsItem(text2, null, SettingsIcon.HELP, onClick = onHelp)
            }
            6 -> {
                val scope = scopeArg as LazyItemScope
                val text0 = resources.getString(2131690983)
                // This group's title is the same resource that kind 7 shows as the root title.
                SettingsGroup(text0) { SettingsScreenContent(resources, state, 5).Content(this) }
            }
            7 -> {
                val scope = scopeArg as LazyItemScope
                // Only Screen.ROOT shows a plain title. Any other screen gets a header whose
                // action is built with number 21.
                when (state.value as Screen?) {
                    Screen.ROOT -> {
                        val text0 = resources.getString(2131690983)
                        Text(text0, color = titleColor, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    }
                    else -> {
                        // Title of the currently opened sub-screen
                        val text0 = when ((state.value as Screen).ordinal) {
                            0 -> resources.getString(2131690983)
                            1 -> resources.getString(2131690929)
                            2 -> resources.getString(2131690918)
                            3 -> resources.getString(2131690916)
                            4 -> resources.getString(2131690950)
                            else -> throw NoWhenBranchMatchedException()
                        }
                        val onClick = remember { SettingsStateAction(21, state) } as () -> Unit
                        SettingsHeader(text0, onClick)
                    }
                }
            }
            8 -> {
                val scope = scopeArg as ColumnScope
                val text0 = resources.getString(2131690929)
                val onFirst = remember { SettingsStateAction(22, state) } as () -> Unit
                SettingsItem(text0, null, SettingsIcon.SLIDERS, onClick = onFirst)
                SettingsDivider()
                val text1 = resources.getString(2131690918)
                val onSecond = remember { SettingsStateAction(23, state) } as () -> Unit
                SettingsItem(text1, null, SettingsIcon.LAPTOP, onClick = onSecond)
            }
            9 -> {
                val scope = scopeArg as LazyItemScope
                val text0 = resources.getString(2131690958)
                // Kind 9 wraps kind 8, the pair of items whose labels kind 7 also uses as
                // sub-screen titles.
                SettingsGroup(text0) { SettingsScreenContent(resources, state, 8).Content(this) }
            }
            10 -> {
                val scope = scopeArg as ColumnScope
                val text0 = resources.getString(2131690916)
                val onFirst = remember { SettingsStateAction(24, state) } as () -> Unit
                SettingsItem(text0, null, SettingsIcon.DEVICES, onClick = onFirst)
                SettingsDivider()
                val text1 = resources.getString(2131690950)
                val onSecond = remember { SettingsStateAction(25, state) } as () -> Unit
                SettingsItem(text1, null, SettingsIcon.SHIELD, onClick = onSecond)
            }
            else -> {
                val scope = scopeArg as LazyItemScope
                val text0 = resources.getString(2131690905)
                // This fallback group wraps kind 10 under its own title resource.
                SettingsGroup(text0) { SettingsScreenContent(resources, state, 10).Content(this) }
            }
        }
    }
}
