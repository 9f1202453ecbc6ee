/*
 * Builds the remote settings list in Compose. RemoteSettingsRows remembers a state holding true
 * and runs RemoteSettingsContent with variant 0. That variant draws a frame-rate picker capped by
 * the session plan, an optional plan hint, error lines and a column of switch and tap rows wired
 * to ControllerViewModel setters. Any other variant wraps the same rows in a SettingsGroup. The
 * three MutableState slots are written only by taps: the hint sets stateA false and stateB true,
 * and the last row sets stateC true.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.ControllerViewModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.ui.Alignment
import app.account.SessionPlanLimits
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerPreferences
import com.obdavan.remote.controller.MagicButtonPreferences

/**
 * Holds the screen state, view model, resources and three tap-driven state slots; variant chooses
 * between the bare rows and the grouped form.
 */
private class RemoteSettingsContent(
    private val variant: Int,
    private val controllerState: ControllerUiState,
    private val viewModel: ControllerViewModel,
    private val resources: Resources,
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
    private val stateC: MutableState<Any?>,
) {
    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> settingsGroup()
            else -> sectionItem()
        }
    }

    /**
     * Uses a variant 0 copy with the same state and slots as the group's content, so both forms
     * draw one set of rows.
     */
    @Composable
    private fun sectionItem() {
        SettingsGroup(resources.getString(R.string.settings)) {
            RemoteSettingsContent(
                0,
                controllerState,
                viewModel,
                resources,
                stateA,
                stateB,
                stateC,
            ).settingsGroup()
        }
    }

    @Composable
    private fun settingsGroup() {
        // The session plan, or null while none is known; resolveStatusInfo is read again below
        // rather than reusing this value.
        val serverStatus = resolveStatusInfo(controllerState)
        val preferences = controllerState.controllerPreferences

        // These items feed three things: the list entries, the set of unavailable values and the
        // condition for showing the hint.
        val resolutionItems =
            RemoteHelpers2.buildResolutionItems(serverStatus)

        val emptyTitle = RemotePageTexts.emptyTitle
        // The selected value is preferredFps capped by the plan's maxFps. Preference 120 with
        // maxFps 60 selects 60, 30 stays 30, and with no plan the preference is used as it is.
        // Items that are not enabled go in as a set of values, and the whole list is disabled
        // while the media profile is busy.
        renderSelectableList(
            title = resolveStringComposable(emptyTitle),
            items =
                resolutionItems.map { item ->
                    Pair(first = item.label.labelAt(0), second = item.value)
                },
            selected =
                resolveTierLevel(controllerState)
                    .let { tierLevel ->
                        resolveStatusInfo(controllerState)?.maxFps
                            ?.let { minOf(tierLevel, it) }
                            ?: tierLevel
                    },
            onSelect = viewModel::setPreferredFps,
            resolutionItems =
                resolutionItems.filter { item -> !item.enabled }.map { item -> item.value }.toSet(),
            enabled = !controllerState.remoteMediaProfileBusy,
            lockCurrentValue = false,
        )

        // The hint is only shown while at least one option is unavailable.
        val lockedResolutionLabel =
            RemoteHelpers2
                .findSelection(
                    resolveStatusInfo(controllerState),
                    isSignedInActive(controllerState),
                ).takeIf {
                    resolutionItems.any { item -> !item.enabled }
                }

        // The hint becomes a link only when an account exists and accountMode equals "signed-in".
        // Otherwise it is plain muted text.
        lockedResolutionLabel?.let { label ->
            val signedOnline =
                isSignedInActive(controllerState) &&
                    controllerState.accountMode ==
                    "signed-in"
            if (signedOnline) {
                val annotatedText = resolveStringComposable(label)
                Text(
                    text = annotatedText,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clickable(
                                role = Role.Button,
                                onClick =
                                    remember {
                                        {
                                            // In RemoteSettingsRows, stateA is the remembered
                                            // shown flag and stateB is planPage, so this tap
                                            // clears one and raises the other. The lambda is
                                            // remembered once, so it keeps the state objects from
                                            // the first composition.
                                            stateA.value = false
                                            stateB.value = true
                                        }
                                    },
                            ).padding(top = 4.dp, bottom = 12.dp),
                    color = SettingsAccentColor,
                    fontSize = 13.sp,
                )
            } else {
                // Same label as the link but with no click handler and no minimum height.
                val emptyTitle = resolveStringComposable(label)
                Text(
                    text = emptyTitle,
                    modifier =
                        Modifier
                            .padding(bottom = 12.dp),
                    color = SettingsMutedColor,
                    fontSize = 13.sp,
                )
            }
        }

        // The media profile error appears right under the picker, using its first label in the
        // error colour.
        controllerState.remoteProfileError?.let { profileError ->
            Text(
                text = profileError.labelAt(0),
                modifier =
                    Modifier
                        .padding(bottom = 12.dp),
                color = SettingsErrorColor,
                fontSize = 13.sp,
            )
        }
        // A divider separates every two neighbouring rows, and none comes before the first or
        // after the last.
        divider()
        // Remote sound is the only switch whose on-state comes straight from the UI state while
        // having a subtitle; the keyboard switch reads the stored preferences instead.
        toggleRow(
            title = resolveStringComposable(RemotePageTexts.emptyMessage),
            subtitle = resources.getString(2131690981),
            checked = controllerState.remoteSoundEnabled,
            onCheckedChange = viewModel::setRemoteSoundEnabled,
        )
        divider()
        toggleRow(
            title = resources.getString(2131690909),
            subtitle = null,
            checked = preferences.autoShowRemoteKeyboard,
            onCheckedChange = viewModel::setAutoShowRemoteKeyboard,
        )
        divider()
        toggleRow(
            title = resources.getString(2131690943),
            subtitle = null,
            checked = controllerState.magicPreferences.enabled,
            onCheckedChange = viewModel::setMagicButtonsWithKeyboard,
        )
        divider()
        // A tap calls clearMagicButtonUsage directly, with no confirmation step in between.
        clickableRow(
            title = resources.getString(2131690942),
            subtitle = null,
            value = null,
            onClick = viewModel::clearMagicButtonUsage,
        )
        divider()
        toggleRow(
            title = resources.getString(2131690939),
            subtitle = resources.getString(2131690940),
            checked = controllerState.showLastFrameOnConnect,
            onCheckedChange = viewModel::setShowLastFrameOnConnect,
        )
        divider()
        toggleRow(
            title = resources.getString(2131690932),
            subtitle = resources.getString(2131690933),
            checked = controllerState.fitApplicationWindows,
            onCheckedChange = viewModel::setFitApplicationWindows,
        )
        divider()
        toggleRow(
            title = resources.getString(2131690952),
            subtitle = resources.getString(2131690953),
            checked = controllerState.privacyScreenEnabled,
            onCheckedChange = viewModel::setPrivacyScreenEnabled,
        )
        divider()
        // This switch reads bypassVpnForRemoteTraffic from the stored preferences, not from a live
        // UI state field.
        toggleRow(
            title = resources.getString(2131690947),
            subtitle = resources.getString(2131690948),
            checked = preferences.bypassVpnForRemoteTraffic,
            onCheckedChange = viewModel::setBypassVpnForRemoteTraffic,
        )
        divider()
        // The last row only raises stateC, which RemoteSettingsRows passes as morePage, and leaves
        // opening the page to whoever observes it.
        clickableRow(
            title = resources.getString(2131690930),
            subtitle = null,
            value = null,
            onClick = remember { { stateC.value = true } },
        )
        // A save error is shown after all rows, so it appears below the last tappable row.
        controllerState.settingsSaveError?.let { saveError ->
            Text(
                text = saveError.labelAt(0),
                modifier =
                    Modifier
                        .padding(bottom = 12.dp),
                color = SettingsErrorColor,
                fontSize = 13.sp,
            )
        }
    }

    /** The line between two rows. */
    @Composable
    private fun divider() = SettingsDivider()

    /** A switch row under this screen's parameter names (the shared [app.remote.ui.toggleRow]). */
    @Composable
    private fun toggleRow(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
        toggleRow(title = title, summary = subtitle, checked = checked, onChange = onCheckedChange)

    /** A plain tappable row: title, optional subtitle and value at its end; the rows here have no icon. */
    @Composable
    private fun clickableRow(title: String, subtitle: String?, value: String?, onClick: () -> Unit) {
        // The whole row is one button target; the text column takes weight 1f, which keeps the
        // optional value at the row's end.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = ThemeColors.textPrimary, fontSize = 15.sp)
                if (subtitle != null) Text(subtitle, color = ThemeColors.textSecondary, fontSize = 12.sp)
            }
            if (value != null) Text(value, color = ThemeColors.textSecondary, fontSize = 13.sp)
        }
    }
}

/** The plan limits of the signed-in session (maxFps caps the frame rates); null while none is known. */
private fun resolveStatusInfo(state: ControllerUiState): SessionPlanLimits? = state.sessionPlan

/** The remembered frame rate the list selects before the plan's cap. */
private fun resolveTierLevel(state: ControllerUiState): Int = state.preferences.preferredFps

/** Whether an account is signed in (the plan badge is shown for it). */
private fun isSignedInActive(state: ControllerUiState): Boolean = state.accountProvider.account != null

/**
 * Short aliases over ControllerUiState and MagicButtonPreferences fields used by settingsGroup;
 * each one only forwards the property.
 */
private val ControllerUiState.controllerPreferences: ControllerPreferences get() = preferences
private val ControllerUiState.remoteProfileError: ActionItem? get() = remoteMediaProfileError
private val MagicButtonPreferences.enabled: Boolean get() = magicButtonsWithKeyboard

/** Colours of the plan hint (link when it can open the plans, muted otherwise) and of error lines. */
private val SettingsAccentColor = ThemeColors.accent
private val SettingsMutedColor = ThemeColors.textSecondary
private val SettingsErrorColor = ThemeColors.Error

/**
 * The remote settings' rows (the frame rates held to the session's plan, then the live view's switches), as the
 * remote screen's tools drawer shows them; [planPage] and [morePage] hear the plan hint's and the last row's taps.
 */
@Composable
internal fun RemoteSettingsRows(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    resources: Resources,
    planPage: MutableState<Any?>,
    morePage: MutableState<Any?>,
) {
    // Remembered so it survives recomposition. It starts as true and becomes stateA, which the
    // hint's tap sets to false.
    val shown = remember { androidx.compose.runtime.mutableStateOf<Any?>(true) }
    // Variant 0 draws the rows without the SettingsGroup wrapper; planPage fills stateB and
    // morePage fills stateC.
    RemoteSettingsContent(0, state, viewModel, resources, shown, planPage, morePage)()
}
