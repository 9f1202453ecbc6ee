package app.remote.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.foundation.layout.LayoutWeightElement
import common.ClickLambda
import components.ButtonStyle
import components.DialogParts
import components.Locals
import components.Palette
import components.RowModifierFactory
import files.MoveLambda
import files.MoveState
import selection.SelectLambda

/**
 * Composable content lambdas shared by several dialogs and list items; [index] selects which one runs.
 */
class DialogContentLambda2(
    @JvmField val captured: Any?,
    @JvmField val index: Int,
    @JvmField val extra: Any?,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Each branch casts captured, extra and p1–p3 to its own types, so pairing an index with the
     * wrong captured or extra value throws ClassCastException; p3 must always be a Number.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (index) {
            0 -> {
                val scope = p1 as LazyItemScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                // 17 masks bits 1 and 16, and the test holds only when bit 16 is set and bit 1 is
                // clear. For example, flags 16 or 48 pass and 17 does not; on a pass, nothing
                // below is emitted.
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }
                val text = (captured as UiText).resolve(0, composer)
                val color = LinkStyle.color
                val fontSize = a.a_2.G(13)
                val focus = extra as RoundedCornerShape
                // This Z call is closed by the s(false) after the handler block; keep the two
                // paired.
                composer.Z(-1140386325)
                var onClick = composer.O()
                // A new ClickLambda is built only when the value read back is the Composer.Empty marker.
                // Any other value is reused as is, so later calls keep the same handler instance.
                if (onClick === Composer.Empty) {
                    onClick = ClickLambda(7)
                    composer.j0(onClick)
                }
                composer.s(false)
                n0.o1_2.b(
                    text, LinkStyle.modifier(focus, false, false, onClick as Function0<*>), color, fontSize,
                    null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056
                )
            }

            1 -> {
                val scope = p1 as LazyItemScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                val actions = extra as SettingsActions
                val permissionState = captured as PermissionState
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }

                // A non-null blockedBy takes precedence, so the status text is drawn only when
                // blockedBy is null.
                val blockedBy = permissionState.blockedBy
                if (blockedBy != null) {
                    composer.Z(498602279)
                    composer.Z(-1507933116)
                    val actionsChanged = composer.h(actions)
                    var effect = composer.O()
                    // The effect is rebuilt when actionsChanged is true or the marker is read
                    // back, so a new actions value gets a new MessageEffectLambda.
                    if (actionsChanged || effect === Composer.Empty) {
                        effect = MessageEffectLambda(actions, null, 0)
                        composer.j0(effect)
                    }
                    composer.s(false)
                    q0.d_2.g(effect as Function2<*, *, *>, blockedBy, composer)
                    ItemDecorations.footer(0, composer)
                    composer.s(false)
                } else {
                    composer.Z(498795502)
                    val status = permissionState.status
                    // When blockedBy and status are both null, nothing is drawn, but the s(false)
                    // below still closes the Z(498795502) group.
                    if (status != null) {
                        val statusValue = status.toInt()
                        SettingsTexts.defaultText
                        val text = UiTexts.resolve(ResourceText(2131689776, S5.l_2.C(statusValue)), composer)
                        val color = Palette.accent
                        val fontSize = a.a_2.G(13)
                        n0.o1_2.b(
                            text,
                            androidx.compose.foundation.layout.c_2.l(
                                androidx.compose.foundation.layout.d_2.a, 0.0f, 4f, 0.0f, 12f, 5
                            ),
                            color, fontSize, null, null, null, 0L, null, u1.i_2(3), 0L, 0,
                            false, 0, 0, null, null, composer, 3504, 0, 130544
                        )
                    }
                    composer.s(false)
                }
            }

            2 -> {
                val dialog = p1 as RowScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }
                val actionText = DialogTexts.actionText
                // The fifth argument is the negation of inProgress: true while idle, false while
                // the action runs.
                DialogParts.button(
                    UiTexts.resolve(actionText, composer),
                    captured as Function0<*>,
                    null,
                    null,
                    !(extra as ActionDialogState).inProgress,
                    false,
                    0,
                    composer,
                    0,
                    108
                )
            }

            3 -> {
                val dialog = p1 as ColumnScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }

                val scrollModifier = S0.c_2.R(C0.n_2.a, S0.c_2.N(composer), 14)
                val spacing = b0.i_2.h(6f)
                val dialogState = captured as ActionDialogState
                val messages = extra as DialogMessages
                val columnPolicy = b0.s_2.a(spacing, C0.b_2.m, composer, 6)
                val columnKeyHash = composer.P
                val columnLocals = composer.o()
                val columnModifier = C0.a_2.c(scrollModifier, composer)
                val columnFactory = a1.j_2.b
                // d0 opens the column, and the final s(true) of this branch closes it. Every Z
                // group and inner row opened in between must be closed first.
                composer.d0()
                if (composer.O) {
                    composer.n(columnFactory)
                } else {
                    composer.m0()
                }
                q0.d_2.a0(a1.j_2.f, columnPolicy, composer)
                q0.d_2.a0(a1.j_2.e, columnLocals, composer)
                val columnKeyHashSetter = a1.j_2.g
                if (composer.O || composer.O() != columnKeyHash) {
                    NodeUpdates.setCompositeKeyHash(columnKeyHash, composer, columnKeyHash, columnKeyHashSetter)
                }
                q0.d_2.a0(a1.j_2.d, columnModifier, composer)
                DialogParts.text(dialogState.header.title, null, Palette.primaryText, composer, 384, 2)
                composer.Z(-291686565)
                // An empty lines list leaves only the title in the column. Each line is resolved
                // on every pass, in list order.
                for (line in messages.lines as List<UiText>) {
                    DialogParts.text(line.resolve(0, composer), null, 0L, composer, 0, 6)
                }
                composer.s(false)
                val validationMessage = dialogState.error
                composer.Z(-291682564)
                // The error text appears only for a non-null error, but the Z(-291682564) group
                // and its s(false) run either way.
                if (validationMessage != null) {
                    val errorMessage = validationMessage.resolve(0, composer)
                    val errorColor = Palette.errorText
                    val fontSize = a.a_2.G(13)
                    composer.Z(1330856555)
                    var semantics = composer.O()
                    // The semantics lambda is created once and then reused while the stored value
                    // is not the marker.
                    if (semantics === Composer.Empty) {
                        semantics = SemanticsLambda(4)
                        composer.j0(semantics)
                    }
                    composer.s(false)
                    n0.o1_2.b(
                        errorMessage, h1.m_2.b(C0.n_2.a, false, semantics as Function1<*, *>), errorColor, fontSize,
                        null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056
                    )
                }
                composer.s(false)
                composer.Z(-291674818)
                // The progress row exists only while inProgress. Its own d0 and s(true) pair sits
                // inside the column's pair.
                if (dialogState.inProgress) {
                    val rowAlignment = C0.b_2.k
                    val rowPolicy = b0.g0_2.b(b0.i_2.a, rowAlignment, composer, 48)
                    val rowKeyHash = composer.P
                    val rowLocals = composer.o()
                    val rowModifier = C0.a_2.c(C0.n_2.a, composer)
                    val rowFactory = a1.j_2.b
                    composer.d0()
                    if (composer.O) {
                        composer.n(rowFactory)
                    } else {
                        composer.m0()
                    }
                    q0.d_2.a0(a1.j_2.f, rowPolicy, composer)
                    q0.d_2.a0(a1.j_2.e, rowLocals, composer)
                    val rowKeyHashSetter = a1.j_2.g
                    if (composer.O || composer.O() != rowKeyHash) {
                        NodeUpdates.setCompositeKeyHash(rowKeyHash, composer, rowKeyHash, rowKeyHashSetter)
                    }
                    q0.d_2.a0(a1.j_2.d, rowModifier, composer)
                    val indicatorModifier = androidx.compose.foundation.layout.d_2.k(C0.n_2.a, 14f)
                    val accent = Palette.accent
                    n0.P0_2.a(2f, 0, 438, 24, accent, 0L, indicatorModifier, composer)
                    b0.b_2.b(androidx.compose.foundation.layout.d_2.n(C0.n_2.a, 8f), composer)
                    val progressText = DialogTexts.progressText
                    n0.o1_2.b(
                        UiTexts.resolve(progressText, composer), null, accent, a.a_2.G(13), null, null, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058
                    )
                    // This closes the row opened by the d0 above, not the column.
                    composer.s(true)
                }
                composer.s(false)
                composer.s(true)
            }

            4 -> {
                val dialog = p1 as ColumnScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                val onSelect = extra as Function1<*, *>
                val listState = captured as OptionListState
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                } else {
                    val listModifier = androidx.compose.foundation.layout.d_2.g(
                        androidx.compose.foundation.layout.d_2.a,
                        0.0f,
                        420f,
                        1
                    )
                    val spacing = b0.i_2.h(4f)
                    composer.Z(-186395331)
                    // Using `or` rather than `||` means both checks run on every pass, even when
                    // the first is already true.
                    val changed = composer.j(listState) or composer.h(onSelect)
                    var content = composer.O()
                    if (changed || content === Composer.Empty) {
                        content = ListContentLambda(listState, 11, onSelect)
                        composer.j0(content)
                    }
                    composer.s(false)
                    z.c_2.a(
                        listModifier, null, null, spacing, null, null, false,
                        content as Function1<*, *>, composer, 24582, 238
                    )
                }
            }

            5 -> {
                val dialog = p1 as ColumnScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                } else {
                    val spacing = b0.i_2.h(4f)
                    val selected = captured as OptionItem
                    val onSelect = extra as Function1<*, *>
                    val columnPolicy = b0.s_2.a(spacing, C0.b_2.m, composer, 6)
                    val columnKeyHash = composer.P
                    val columnLocals = composer.o()
                    val columnModifier = C0.a_2.c(C0.n_2.a, composer)
                    val columnFactory = a1.j_2.b
                    composer.d0()
                    if (composer.O) {
                        composer.n(columnFactory)
                    } else {
                        composer.m0()
                    }
                    q0.d_2.a0(a1.j_2.f, columnPolicy, composer)
                    q0.d_2.a0(a1.j_2.e, columnLocals, composer)
                    val columnKeyHashSetter = a1.j_2.g
                    if (composer.O || composer.O() != columnKeyHash) {
                        NodeUpdates.setCompositeKeyHash(columnKeyHash, composer, columnKeyHash, columnKeyHashSetter)
                    }
                    q0.d_2.a0(a1.j_2.d, columnModifier, composer)
                    composer.Z(-1855183742)
                    // Selection is matched by identity, so an option equal to selected but not the
                    // same instance is treated as unselected.
                    for (option in OptionItems.all as List<OptionItem>) {
                        val background = androidx.compose.foundation.a_2.b(
                            androidx.compose.foundation.layout.d_2.a,
                            if (option === selected) Palette.selectedBackground else J0.r_2.f,
                            g0.e_2.b(12f)
                        )
                        // enabled is false only for the selected row, and that row also gets
                        // selectedBackground and the trailing marker text.
                        val enabled = option !== selected
                        composer.Z(-578914410)
                        // The handler is keyed on both onSelect and option, so each row keeps a
                        // SelectLambda bound to its own option.
                        val changed = composer.h(onSelect) or composer.h(option)
                        var onClick = composer.O()
                        if (changed || onClick === Composer.Empty) {
                            onClick = SelectLambda(onSelect, 16, option)
                            composer.j0(onClick)
                        }
                        composer.s(false)
                        val clickable = C.e_2.A(background, enabled, null, null, onClick as Function0<*>, 14)
                        val padding = 14f
                        // The same 14f is passed for both padding axes.
                        val paddedModifier = androidx.compose.foundation.layout.c_2.i(clickable, padding, padding)
                        val rowAlignment = C0.b_2.k
                        val rowPolicy = b0.g0_2.b(b0.i_2.a, rowAlignment, composer, 48)
                        val rowKeyHash = composer.P
                        val rowLocals = composer.o()
                        val rowModifier = C0.a_2.c(paddedModifier, composer)
                        val rowFactory = a1.j_2.b
                        composer.d0()
                        if (composer.O) {
                            composer.n(rowFactory)
                        } else {
                            composer.m0()
                        }
                        q0.d_2.a0(a1.j_2.f, rowPolicy, composer)
                        q0.d_2.a0(a1.j_2.e, rowLocals, composer)
                        val rowKeyHashSetter = a1.j_2.g
                        if (composer.O || composer.O() != rowKeyHash) {
                            NodeUpdates.setCompositeKeyHash(rowKeyHash, composer, rowKeyHash, rowKeyHashSetter)
                        }
                        q0.d_2.a0(a1.j_2.d, rowModifier, composer)
                        val label = UiTexts.resolve(OptionTexts.labelOf(option), composer)
                        if (!(1.0f > 0.0)) {
                            throw IllegalArgumentException("invalid weight ${1.0f}; must be greater than zero")
                        }
                        n0.o1_2.b(
                            label,
                            LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true),
                            Palette.primaryText, a.a_2.G(15), null, o1.k_2.c, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 200064, 0, 131024
                        )
                        composer.Z(1483610066)
                        // The marker is drawn only on the selected row, but the Z(1483610066)
                        // group opens and closes on every row.
                        if (option === selected) {
                            n0.o1_2.b(
                                b4.b_2.d0(2131690989, composer), null, Palette.secondaryText, a.a_2.G(12), null, null,
                                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058
                            )
                        }
                        composer.s(false)
                        // Each row is closed before the next option starts; the s(true) after the
                        // loop closes the column.
                        composer.s(true)
                    }
                    composer.s(false)
                    composer.s(true)
                }
            }

            6 -> {
                val scope = p1 as LazyItemScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }
                SettingsSections.infoSection(captured as InfoState, extra as Function0<*>, composer, 0)
            }

            7 -> {
                val scope = p1 as LazyItemScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                } else {
                    val fill = androidx.compose.foundation.layout.d_2.a
                    Locals.rowStyle
                    val styledModifier = C0.a_2.a(fill, RowModifierFactory(0))
                    val rowAlignment = C0.b_2.k
                    val items = captured as ArrayList<*>
                    val onAction = extra as Function0<*>?
                    val rowPolicy = b0.g0_2.b(b0.i_2.a, rowAlignment, composer, 48)
                    val rowKeyHash = composer.P
                    val rowLocals = composer.o()
                    val rowModifier = C0.a_2.c(styledModifier, composer)
                    val rowFactory = a1.j_2.b
                    composer.d0()
                    if (composer.O) {
                        composer.n(rowFactory)
                    } else {
                        composer.m0()
                    }
                    q0.d_2.a0(a1.j_2.f, rowPolicy, composer)
                    q0.d_2.a0(a1.j_2.e, rowLocals, composer)
                    val rowKeyHashSetter = a1.j_2.g
                    if (composer.O || composer.O() != rowKeyHash) {
                        NodeUpdates.setCompositeKeyHash(rowKeyHash, composer, rowKeyHash, rowKeyHashSetter)
                    }
                    q0.d_2.a0(a1.j_2.d, rowModifier, composer)
                    val title = b4.b_2.d0(2131689814, composer)
                    val titleColor = SettingsSections.titleColor
                    val titleSize = a.a_2.G(20)
                    val titleWeight = o1.k_2.d
                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight ${1.0f}; must be greater than zero")
                    }
                    n0.o1_2.b(
                        title,
                        LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true),
                        titleColor, titleSize, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, null, composer, 200064, 0, 131024
                    )
                    // items.size is both the plural quantity and the format argument; with 3
                    // items, both are 3. An empty list passes 0 for each.
                    n0.o1_2.b(
                        b4.b_2.U(2131558403, items.size, arrayOf<Any?>(items.size), composer), null,
                        SettingsSections.subtitleColor, a.a_2.G(13), null, null, null, 0L, null, null, 0L, 0, false,
                        0, 0, null, null, composer, 3456, 0, 131058
                    )
                    composer.Z(776720869)
                    // A null onAction drops both the 6f spacer and the button, leaving the title
                    // and count in the row.
                    if (onAction != null) {
                        b0.b_2.b(androidx.compose.foundation.layout.d_2.n(C0.n_2.a, 6f), composer)
                        SettingsSections.actionButton(onAction, composer, 0)
                    }
                    composer.s(false)
                    composer.s(true)
                }
            }

            8 -> {
                val dialog = p1 as RowScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                val resetSettings = captured as Function0<*>
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                } else {
                    val resetSettingsContent = b4.b_2.d0(2131690612, composer)
                    composer.Z(-1198061870)
                    val changed = composer.h(resetSettings)
                    val uiState = extra as MutableState
                    var resetSettingsFunc = composer.O()
                    // A new ConfirmLambda is built when resetSettings changes or the marker is
                    // read back; otherwise the stored one is reused.
                    if (changed || resetSettingsFunc === Composer.Empty) {
                        resetSettingsFunc = ConfirmLambda(resetSettings, uiState, 8)
                        composer.j0(resetSettingsFunc)
                    }
                    composer.s(false)
                    DialogParts.button(
                        resetSettingsContent,
                        resetSettingsFunc as Function0<*>,
                        null,
                        ButtonStyle.DANGER,
                        false,
                        false,
                        0,
                        composer,
                        3072,
                        116
                    )
                }
            }

            9 -> {
                val scope = p1 as b0.O_2
                val composer = p2 as Composer
                var flags = (p3 as Number).toInt()
                // If neither bit 2 nor bit 4 is set, the code adds 4 when composer.h(scope) is
                // true and 2 otherwise. Caller-supplied bits 2 or 4 are kept unchanged.
                if ((flags and 6) == 0) {
                    flags = flags or (if (!composer.h(scope)) 2 else 4)
                }
                // 19 masks bits 1, 2 and 16, and the test holds only for bits 16 and 2 set with
                // bit 1 clear. For example, 18 passes and 22 passes (bit 4 is outside the mask),
                // while 19 does not.
                if ((flags and 19) == 18 && composer.F()) {
                    composer.T()
                } else {
                    val leading = captured as Function3<Any?, Any?, Any?, Any?>?
                    composer.Z(1175511308)
                    // leading is optional, so a null one is skipped. extra is cast to ComposableLambda and
                    // always invoked afterwards.
                    if (leading != null) {
                        // `flags and 14` passes only bits 2, 4 and 8 to the child; for example, 22
                        // becomes 6.
                        leading.invoke(scope, composer, flags and 14)
                    }
                    composer.s(false)
                    (extra as ComposableLambda).invoke(scope, composer, flags and 14)
                }
            }

            else -> {
                // This branch handles every index outside 0..9, negatives included.
                val dialog = p1 as RowScope
                val composer = p2 as Composer
                val flags = (p3 as Number).toInt()
                val moveState = extra as MoveState
                val onMove = captured as Function1<*, *>
                if ((flags and 17) == 16 && composer.F()) {
                    composer.T()
                    return
                }

                val moveLabel = b4.b_2.d0(2131689708, composer)
                composer.Z(1183757176)
                // `or` keeps both checks running every pass. A change of either onMove or
                // moveState rebuilds MoveLambda.
                val changed = composer.h(onMove) or composer.j(moveState)
                var moveFunc = composer.O()
                if (changed || moveFunc === Composer.Empty) {
                    moveFunc = MoveLambda(onMove, moveState, 1)
                    composer.j0(moveFunc)
                }
                composer.s(false)
                DialogParts.button(
                    moveLabel,
                    moveFunc as Function0<*>,
                    null,
                    ButtonStyle.PRIMARY,
                    false,
                    false,
                    0,
                    composer,
                    199680,
                    84
                )
            }
        }
    }
}
