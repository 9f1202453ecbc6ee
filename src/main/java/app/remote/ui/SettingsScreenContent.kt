package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import app.ui.Dialogs

/**
 * One class serves several composable bodies, chosen by kind. Kinds 2, 4, 6 and 9, and every kind
 * above 10, are group bodies that wrap kinds 1, 3, 5, 8 and 10. Kinds 0 and 7 stand alone. Each
 * body casts its scope to a fixed type, so running a kind with the wrong scope fails with
 * ClassCastException.
 */
class SettingsScreenContent(
    val resources: Resources,
    val state: MutableState<Any?>,
    val kind: Int,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?) {
        when (kind) {
            0 -> {
                val scope = scopeArg as b0.i0_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                // Nothing is emitted when the changed value masked with 0x11 (17) gives exactly 16
                // and F() returns true; only T() runs. For example, 16 or 48 take this path, while
                // 0 or 17 do not.
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690911)
                    // The action is built only when O() returns the q0.l_2.a marker, and it is
                    // then stored with j0. Any other value from O() is used as the action as it
                    // is. Every Z call is closed by one s(false).
                    getChanged.Z(1576369516)
                    var remembered = getChanged.O()
                    if (remembered === q0.l_2.a) {
                        // Each item in this class passes a different number to
                        // SettingsStateAction, together with the shared state.
                        remembered = SettingsStateAction(8, state)
                        getChanged.j0(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    getChanged.s(false)
                    Dialogs.DialogButton(text0, onClick, null, null, false, false, 0, getChanged, 48, 124)
                }
            }
            1 -> {
                val scope = scopeArg as b0.v_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690957)
                    getChanged.Z(930406458)
                    var remembered = getChanged.O()
                    if (remembered === q0.l_2.a) {
                        remembered = SettingsStateAction(11, state)
                        getChanged.j0(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text0, null, SettingsIcon.BELL, false, onClick, getChanged, 25008, 8)
                }
            }
            2 -> {
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690945)
                    // The group wraps a new instance of kind 1 with the same resources and state.
                    // The constant passed to y0.f.b differs for each wrapped kind.
                    SettingsSectionKt.SettingsGroup(
                        text0,
                        y0.f.b(122721543, SettingsScreenContent(resources, state, 1), getChanged),
                        getChanged,
                        48,
                    )
                }
            }
            3 -> {
                val scope = scopeArg as b0.v_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690912)
                    val text1 = resources.getString(2131690913)
                    getChanged.Z(930686480)
                    var remembered = getChanged.O()
                    if (remembered === q0.l_2.a) {
                        remembered = SettingsStateAction(14, state)
                        getChanged.j0(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text0, text1, SettingsIcon.SHIELD, false, onClick, getChanged, 24960, 8)
                }
            }
            4 -> {
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    // This group title uses the same string id as the item title in kind 3, so
                    // changing it renames both.
                    val text0 = resources.getString(2131690912)
                    SettingsSectionKt.SettingsGroup(
                        text0,
                        y0.f.b(-748372783, SettingsScreenContent(resources, state, 3), getChanged),
                        getChanged,
                        48,
                    )
                }
            }
            5 -> {
                val scope = scopeArg as b0.v_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    // Kind 5 emits a Divider first, then three items with a SettingsDivider
                    // between each pair and none after the last.
                    DividerKt.Divider(0, getChanged)
                    val text0 = resources.getString(2131690903)
                    getChanged.Z(930181064)
                    var accountAction = getChanged.O()
                    // The marker is read once and compared by identity for all three items. Each
                    // item opens its own Z bracket with a distinct constant before calling O(), so
                    // their stored actions are read separately.
                    val empty = q0.l_2.a
                    if (accountAction === empty) {
                        accountAction = SettingsStateAction(15, state)
                        getChanged.j0(accountAction)
                    }
                    val onAccount = accountAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text0, null, SettingsIcon.ACCOUNT, false, onAccount, getChanged, 25008, 8)
                    SettingsSectionKt.SettingsDivider(0, getChanged)
                    val text1 = resources.getString(2131690906)
                    getChanged.Z(930189164)
                    var generalAction = getChanged.O()
                    if (generalAction === empty) {
                        generalAction = SettingsStateAction(16, state)
                        getChanged.j0(generalAction)
                    }
                    val onGeneral = generalAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text1, null, SettingsIcon.SLIDERS, false, onGeneral, getChanged, 25008, 8)
                    SettingsSectionKt.SettingsDivider(0, getChanged)
                    val text2 = resources.getString(2131690936)
                    getChanged.Z(930197253)
                    var helpAction = getChanged.O()
                    if (helpAction === empty) {
                        helpAction = SettingsStateAction(17, state)
                        getChanged.j0(helpAction)
                    }
                    val onHelp = helpAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text2, null, SettingsIcon.HELP, false, onHelp, getChanged, 25008, 8)
                }
            }
            6 -> {
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690983)
                    SettingsSectionKt.SettingsGroup(
                        text0,
                        y0.f.b(1500964630, SettingsScreenContent(resources, state, 5), getChanged),
                        getChanged,
                        48,
                    )
                }
            }
            7 -> {
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    // Only Screen.ROOT shows a plain title. Null and every other screen take the
                    // else branch, where state.value is cast to Screen, so a null value fails
                    // there.
                    when (state.value as Screen?) {
                        Screen.ROOT -> {
                            getChanged.Z(-249299216)
                            val text0 = resources.getString(2131690983)
                            n0.o1_2.b(
                                text0, null, SettingsSectionKt.titleColor, a.a_2.G(20), null, o1.k_2.c, null, 0L, null, null, 0L, 0,
                                false, 0, 0, null, null, getChanged, 200064, 0, 131026,
                            )
                            getChanged.s(false)
                        }
                        else -> {
                            getChanged.Z(-249124345)
                            // Title of the currently opened sub-screen
                            val text0 = when ((state.value as Screen).ordinal) {
                                0 -> resources.getString(2131690983)
                                1 -> resources.getString(2131690929)
                                2 -> resources.getString(2131690918)
                                3 -> resources.getString(2131690916)
                                4 -> resources.getString(2131690950)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // This branch opens two Z brackets, and the two s(false) calls below
                            // close them, inner one first.
                            getChanged.Z(269078977)
                            var remembered = getChanged.O()
                            if (remembered === q0.l_2.a) {
                                remembered = SettingsStateAction(21, state)
                                getChanged.j0(remembered)
                            }
                            val onClick = remembered as Function0<*>
                            getChanged.s(false)
                            SettingsSectionKt.SettingsHeader(text0, onClick, getChanged, 48)
                            getChanged.s(false)
                        }
                    }
                }
            }
            8 -> {
                val scope = scopeArg as b0.v_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    // These two titles match the kind 7 header titles for Screen ordinals 1 and 2.
                    val text0 = resources.getString(2131690929)
                    getChanged.Z(800057327)
                    var firstAction = getChanged.O()
                    val empty = q0.l_2.a
                    if (firstAction === empty) {
                        firstAction = SettingsStateAction(22, state)
                        getChanged.j0(firstAction)
                    }
                    val onFirst = firstAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text0, null, SettingsIcon.SLIDERS, false, onFirst, getChanged, 25008, 8)
                    SettingsSectionKt.SettingsDivider(0, getChanged)
                    val text1 = resources.getString(2131690918)
                    getChanged.Z(800064847)
                    var secondAction = getChanged.O()
                    if (secondAction === empty) {
                        secondAction = SettingsStateAction(23, state)
                        getChanged.j0(secondAction)
                    }
                    val onSecond = secondAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text1, null, SettingsIcon.LAPTOP, false, onSecond, getChanged, 25008, 8)
                }
            }
            9 -> {
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690958)
                    SettingsSectionKt.SettingsGroup(
                        text0,
                        y0.f.b(-1293235484, SettingsScreenContent(resources, state, 8), getChanged),
                        getChanged,
                        48,
                    )
                }
            }
            10 -> {
                val scope = scopeArg as b0.v_2; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    // These two titles match the kind 7 header titles for Screen ordinals 3 and 4.
                    val text0 = resources.getString(2131690916)
                    getChanged.Z(800075346)
                    var firstAction = getChanged.O()
                    val empty = q0.l_2.a
                    if (firstAction === empty) {
                        firstAction = SettingsStateAction(24, state)
                        getChanged.j0(firstAction)
                    }
                    val onFirst = firstAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text0, null, SettingsIcon.DEVICES, false, onFirst, getChanged, 25008, 8)
                    SettingsSectionKt.SettingsDivider(0, getChanged)
                    val text1 = resources.getString(2131690950)
                    getChanged.Z(800083119)
                    var secondAction = getChanged.O()
                    if (secondAction === empty) {
                        secondAction = SettingsStateAction(25, state)
                        getChanged.j0(secondAction)
                    }
                    val onSecond = secondAction as Function0<*>
                    getChanged.s(false)
                    SettingsSectionKt.SettingsItem(text1, null, SettingsIcon.SHIELD, false, onSecond, getChanged, 25008, 8)
                }
            }
            else -> {
                // Every kind not matched above, including any value above 10, ends up here and
                // wraps kind 10.
                val scope = scopeArg as LazyItemScope; val getChanged = composerArg as q0.o_2; val hashCode = (changedArg as Number).toInt()
                if ((hashCode and 0x11) == 16 && getChanged.F()) {
                    getChanged.T()
                } else {
                    val text0 = resources.getString(2131690905)
                    SettingsSectionKt.SettingsGroup(
                        text0,
                        y0.f.b(520780941, SettingsScreenContent(resources, state, 10), getChanged),
                        getChanged,
                        48,
                    )
                }
            }
        }
    }
}
