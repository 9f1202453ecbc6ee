package app.remote.ui

import androidx.compose.foundation.layout.LayoutWeightElement
import app.account.SessionPlanLimits
import app.login.LoginStatus
import app.login.LoginWidgets
import app.login.PlatformStrings
import app.ui.ThemeColors
import com.obdavan.remote.controller.reminder.ReminderLambdas

/**
 * Holds two composable bodies, selected by [variant]:
 *  - 0: the option rows of a remote drawer track, one row per entry of [buildOptions].
 *  - 1: the content of a BoxWithConstraints with a status line, an optional secondary button,
 *    a primary button and, while [highlighted] is set, a progress overlay.
 */
class RemoteDrawerContent private constructor(
    val variant: Int,
    val source: Any?,
    val value: Any?,
    val extra: Any?,
    val highlighted: Boolean,
    val loading: Boolean,
    val callback: Function<*>?,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * In this variant value is the selected option value and extra feeds tierForWidth. callback
     * receives the value of the row that was clicked.
     */
    constructor(
        sessionPlanLimits: SessionPlanLimits,
        value: String,
        extra: Int?,
        highlighted: Boolean,
        loading: Boolean,
        callback: (String) -> Unit,
    ) : this(0, sessionPlanLimits, value, extra, highlighted, loading, callback)

    /**
     * In this variant source is the background drawn at full size and value is the primary click.
     * extra is the status, and callback is the optional secondary action.
     */
    constructor(
        source: y0.a_2,
        value: () -> Unit,
        highlighted: Boolean,
        loading: Boolean,
        extra: LoginStatus?,
        callback: (() -> Unit)?,
    ) : this(1, source, value, extra, highlighted, loading, callback)

    /**
     * p1 and p2 must match the casts for the chosen variant, and p3 must be a Number. A wrong type
     * fails with ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // emptyMarker is compared by identity (===) with stored values, and a match makes the code
        // build and store a fresh value.
        val emptyMarker = q0.l_2.a
        when (variant) {
            0 -> {
                val scope = p1 as b0.i0_2
                val composer = p2 as q0.o_2
                var changed = (p3 as Number).toInt()
                // When bits 2 and 4 (mask 6) are both clear, exactly one of them is set from
                // h(scope). For example, changed 0 becomes 4 or 2.
                if ((changed and 6) == 0) {
                    changed = changed or if (composer.h(scope)) 4 else 2
                }
                // 0x13 keeps bits 1, 2 and 16, and 18 means bits 2 and 16 are set and bit 1 is
                // clear. Only in that case is F() consulted; otherwise the whole body runs.
                if ((changed and 0x13) == 18 && composer.F()) {
                    composer.T()
                } else {
                    val options = buildOptions(source as SessionPlanLimits, false, false)
                    val stringVal = value as String?
                    val extraValue = extra as Int?
                    val onSelect = callback as (String) -> Unit
                    val size = options.size
                    for (index in 0 until size) {
                        val option = options[index] as Choice
                        val optionValue = option.value as String
                        var adaptiveDetail: TextRes? = null
                        // Only the adaptive row, and only while it is the current value, gets a
                        // second label line. Other rows keep the plain label.
                        if (optionValue == "adaptive" && stringVal == optionValue) {
                            adaptiveDetail = tierForWidth(extraValue)
                        }
                        val resolutionLabel = when (optionValue) {
                            "1080p" -> TextRes(2131690096, listOf(TextRes(2131689872)))
                            "4k" -> TextRes(2131690096, listOf(TextRes(2131689874, listOf(labelHd))))
                            "adaptive" -> {
                                // extraValue only feeds the tier while adaptive is selected.
                                // Otherwise the tier is null and the plain adaptiveLabel is used.
                                val tier = tierForWidth(if (stringVal == optionValue) extraValue else null)
                                TextRes(
                                    2131690096,
                                    listOf(if (tier != null) TextRes(2131689875, listOf(tier)) else adaptiveLabel)
                                )
                            }
                            else -> TextRes(2131690096, listOf(TextRes(2131689873)))
                        }
                        // Each Z call here is matched by an s(false) before the next Z. Returning
                        // between them would leave the pair open.
                        composer.Z(-2086043855)
                        var str: String? = if (adaptiveDetail == null) {
                            null
                        } else {
                            // The combined label is two lines, the option label and then the
                            // adaptive tier detail.
                            option.label.resolve(0, composer) + "\n" +
                                Dialogs.resolveStringComposable(adaptiveDetail, composer)
                        }
                        composer.s(false)
                        composer.Z(-2086044139)
                        if (str == null) {
                            str = option.label.resolve(0, composer)
                        }
                        composer.s(false)
                        val selected = stringVal == optionValue
                        // highlighted gates every row, and a row is enabled only if its own option
                        // is enabled too.
                        val enabled = highlighted && option.enabled
                        val baseLabel = Dialogs.resolveStringComposable(resolutionLabel, composer) +
                            availabilitySuffix(option.enabled, loading).resolve(0, composer)
                        composer.Z(508079085)
                        // The non-short-circuit or makes both h calls run every time. The lambda
                        // is rebuilt and stored with j0 when either reports true or nothing usable
                        // is stored. Otherwise the stored lambda from O() is reused.
                        val invalid = composer.h(onSelect) or composer.h(optionValue)
                        var onClick = composer.O()
                        if (invalid || onClick === emptyMarker) {
                            onClick = { onSelect(optionValue) }
                            composer.j0(onClick)
                        }
                        composer.s(false)
                        // Only bits 1–3 of changed are forwarded, which carries the scope bits set
                        // above.
                        ActionButton.TrackOption(
                            scope, str, selected, enabled, baseLabel, null, false,
                            onClick as () -> Unit, composer, changed and 0xe, 48
                        )
                    }
                }
            }
            else -> {
                val scope = p1 as androidx.compose.foundation.layout.b_2
                val composer = p2 as q0.o_2
                val changed = (p3 as Number).toInt()
                val center = C0.b_2.e
                val dirty = if ((changed and 6) == 0) changed or (if (composer.h(scope)) 4 else 2) else changed
                if ((dirty and 0x13) == 18 && composer.F()) {
                    composer.T()
                } else {
                    val background = source as y0.a_2
                    val fillMaxSize = androidx.compose.foundation.layout.d_2.c
                    background.invoke(fillMaxSize, composer, 6)
                    // The artwork takes 68% of the shorter constraint, at most 300.
                    val widthDp = scope.c()
                    val heightDp = scope.b()
                    // For example, a base of 400 gives 272, which is kept. A base of 500 gives
                    // 340, which the next lines cap to 300.
                    val gridWidth = (S0.c_2.L(v1.e_2(widthDp), v1.e_2(heightDp)) as v1.e_2).a * 0.68f
                    val scaled = v1.e_2(gridWidth)
                    val maxSize = v1.e_2(300f)
                    val artworkSize = (if (scaled.compareTo(maxSize) > 0) maxSize else scaled).a
                    LoginWidgets.Artwork(artworkSize, fillMaxSize, composer, 48)
                    val status = extra as LoginStatus?
                    val secondaryAction = callback as (() -> Unit)?
                    val top = b0.i_2.c
                    val columnPolicy = b0.s_2.a(top, C0.b_2.m, composer, 0)
                    val columnHash = composer.P
                    val columnLocals = composer.o()
                    val columnModifier = C0.a_2.c(fillMaxSize, composer)
                    val nodeConstructor = a1.j_2.b
                    composer.d0()
                    if (composer.O) {
                        composer.n(nodeConstructor)
                    } else {
                        composer.m0()
                    }
                    val setMeasurePolicy = a1.j_2.f
                    q0.d_2.a0(setMeasurePolicy, columnPolicy, composer)
                    val setLocals = a1.j_2.e
                    q0.d_2.a0(setLocals, columnLocals, composer)
                    val setKeyHash = a1.j_2.g
                    // The key hash is written on the O branch or when the stored value differs. An
                    // unchanged hash is left as is. The same rule repeats for every node below.
                    if (composer.O || composer.O() != columnHash) {
                        NodeUpdates.setKeyHash(columnHash, composer, columnHash, setKeyHash)
                    }
                    val setModifier = a1.j_2.d
                    q0.d_2.a0(setModifier, columnModifier, composer)

                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
                    }
                    b0.b_2.b(LayoutWeightElement(1.0f, true), composer)
                    val emptyModifier = C0.n_2.a
                    b0.b_2.b(androidx.compose.foundation.layout.d_2.e(emptyModifier, artworkSize), composer)
                    val fillMaxWidth = androidx.compose.foundation.layout.d_2.a
                    if (!(1.0f > 0.0)) {
                        throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
                    }
                    val scrolling = S0.c_2.R(
                        fillMaxWidth.g(LayoutWeightElement(1.0f, true)),
                        S0.c_2.N(composer),
                        14
                    )
                    // 22f is both the vertical padding of the scrolling column and the corner
                    // radius of the secondary button, so changing it changes both.
                    val cornerSize = 22f
                    val padded = androidx.compose.foundation.layout.c_2.i(scrolling, 28f, cornerSize)
                    val centerHorizontally = C0.b_2.n
                    val innerPolicy = b0.s_2.a(top, centerHorizontally, composer, 48)
                    val innerHash = composer.P
                    val innerLocals = composer.o()
                    val innerModifier = C0.a_2.c(padded, composer)
                    composer.d0()
                    if (composer.O) {
                        composer.n(nodeConstructor)
                    } else {
                        composer.m0()
                    }
                    q0.d_2.a0(setMeasurePolicy, innerPolicy, composer)
                    q0.d_2.a0(setLocals, innerLocals, composer)
                    if (composer.O || composer.O() != innerHash) {
                        NodeUpdates.setKeyHash(innerHash, composer, innerHash, setKeyHash)
                    }
                    q0.d_2.a0(setModifier, innerModifier, composer)

                    val statusText: String?
                    if (loading) {
                        composer.Z(464690228)
                        statusText = Dialogs.resolveStringComposable(PlatformStrings.pendingStatus, composer)
                        composer.s(false)
                    } else if (status != null) {
                        composer.Z(464692884)
                        // Only ordinals 0 and 1 are mapped. Any other LoginStatus constant throws
                        // NoWhenBranchMatchedException, so a new constant needs its own branch
                        // here.
                        val message = when (status.ordinal) {
                            0 -> TextRes(2131690703)
                            1 -> TextRes(2131690758)
                            else -> throw NoWhenBranchMatchedException()
                        }
                        statusText = Dialogs.resolveStringComposable(message, composer)
                        composer.s(false)
                    } else {
                        // This branch still emits an empty Z/s(false) pair, so all three branches
                        // open and close one pair under their own key.
                        composer.Z(1520615058)
                        composer.s(false)
                        statusText = null
                    }
                    composer.Z(464696021)
                    if (statusText != null) {
                        val statusColor = ThemeColors.statusText
                        val statusSize = a.a_2.G(14)
                        val statusFill = J0.r_2.b(J0.r_2.b, 0.55f)
                        val radius = 12f
                        val bordered = C.e_2.t(
                            androidx.compose.foundation.a_2.b(emptyModifier, statusFill, g0.e_2.b(radius)),
                            1f,
                            ThemeColors.statusBorder,
                            g0.e_2.b(radius)
                        )
                        // 14f is both the horizontal padding of the status box and the spacer
                        // after it.
                        val gap = 14f
                        val statusModifier = androidx.compose.foundation.layout.c_2.i(bordered, gap, 8f)
                        composer.Z(464713041)
                        // The semantics block has no inputs to compare. It is built once, when the
                        // stored value is emptyMarker, and reused on every later pass.
                        var semanticsBlock = composer.O()
                        if (semanticsBlock === emptyMarker) {
                            semanticsBlock = ReminderLambdas(15)
                            composer.j0(semanticsBlock)
                        }
                        composer.s(false)
                        n0.o1_2.b(
                            statusText, h1.m_2.b(statusModifier, false, semanticsBlock as Function1<*, *>),
                            statusColor, statusSize, null, null, null, 0L, null, u1.i_2(3), 0L,
                            0, false, 0, 0, null, null, composer, 3456, 0, 130544
                        )
                        // This spacer is drawn only when there is status text, so the instructions
                        // sit directly under the artwork otherwise.
                        b0.b_2.b(androidx.compose.foundation.layout.d_2.e(emptyModifier, gap), composer)
                    }
                    composer.s(false)
                    val instructions = Dialogs.resolveStringComposable(PlatformStrings.instructions, composer)
                    val textColor = ThemeColors.textPrimary
                    n0.o1_2.b(
                        instructions, null, textColor, a.a_2.G(15), null, null, null, 0L, null, u1.i_2(3), 0L,
                        0, false, 0, 0, null, null, composer, 3456, 0, 130546
                    )
                    composer.Z(464724859)
                    // The 16f spacer and the outlined button appear only when a secondary callback
                    // was given.
                    if (secondaryAction != null) {
                        b0.b_2.b(androidx.compose.foundation.layout.d_2.e(emptyModifier, 16f), composer)
                        val buttonModifier = androidx.compose.foundation.layout.c_2.i(
                            C.e_2.A(
                                C.e_2.t(
                                    androidx.compose.foundation.a_2.b(
                                        b4.b_2.q(
                                            androidx.compose.foundation.layout.d_2.g(emptyModifier, 44f, 0.0f, 2),
                                            g0.e_2.b(cornerSize)
                                        ),
                                        J0.r_2.b(J0.r_2.b, 0.45f),
                                        g0.e_2.b(cornerSize)
                                    ),
                                    1f,
                                    ThemeColors.outline,
                                    g0.e_2.b(cornerSize)
                                ),
                                false, null, h1.h_2(0), secondaryAction, 11
                            ),
                            18f, 10f
                        )
                        val buttonPolicy = b0.n_2.e(center, false)
                        val buttonHash = composer.P
                        val buttonLocals = composer.o()
                        val buttonNodeModifier = C0.a_2.c(buttonModifier, composer)
                        composer.d0()
                        if (composer.O) {
                            composer.n(nodeConstructor)
                        } else {
                            composer.m0()
                        }
                        q0.d_2.a0(setMeasurePolicy, buttonPolicy, composer)
                        q0.d_2.a0(setLocals, buttonLocals, composer)
                        if (composer.O || composer.O() != buttonHash) {
                            NodeUpdates.setKeyHash(buttonHash, composer, buttonHash, setKeyHash)
                        }
                        q0.d_2.a0(setModifier, buttonNodeModifier, composer)
                        n0.o1_2.b(
                            Dialogs.resolveStringComposable(PlatformStrings.secondaryAction, composer), null,
                            textColor, a.a_2.G(15), null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 3456, 0, 131058
                        )
                        // This closes the button node opened by the d0 call above.
                        composer.s(true)
                    }
                    // This closes the Z pair around the optional secondary button. The two s(true)
                    // calls that follow close the padded inner column and then the outer column,
                    // in reverse of their opening.
                    composer.s(false)
                    composer.s(true)
                    composer.s(true)
                    // The primary button is emitted after both columns are closed, so it is a
                    // direct child of the box scope rather than part of the scrolling column.
                    LoginWidgets.PrimaryButton(
                        Dialogs.resolveStringComposable(PlatformStrings.primaryAction, composer),
                        value as () -> Unit,
                        true,
                        composer,
                        384,
                        0
                    )
                    // In this variant highlighted shows the overlay, while in the option rows it
                    // gates whether any row is enabled. The overlay is emitted after everything
                    // else in the box, so it lies above the rest.
                    if (highlighted) {
                        // Dimmed full-size overlay with a centered progress indicator.
                        val overlay = androidx.compose.foundation.a_2.b(
                            fillMaxSize,
                            J0.r_2.b(J0.r_2.b, 0.6f),
                            J0.L_2.a_5
                        )
                        val overlayPolicy = b0.n_2.e(center, false)
                        val overlayHash = composer.P
                        val overlayLocals = composer.o()
                        val overlayModifier = C0.a_2.c(overlay, composer)
                        composer.d0()
                        if (composer.O) {
                            composer.n(nodeConstructor)
                        } else {
                            composer.m0()
                        }
                        q0.d_2.a0(setMeasurePolicy, overlayPolicy, composer)
                        q0.d_2.a0(setLocals, overlayLocals, composer)
                        if (composer.O || composer.O() != overlayHash) {
                            NodeUpdates.setKeyHash(overlayHash, composer, overlayHash, setKeyHash)
                        }
                        q0.d_2.a0(setModifier, overlayModifier, composer)
                        val busyPolicy = b0.s_2.a(top, centerHorizontally, composer, 48)
                        val busyHash = composer.P
                        val busyLocals = composer.o()
                        val busyModifier = C0.a_2.c(emptyModifier, composer)
                        composer.d0()
                        if (composer.O) {
                            composer.n(nodeConstructor)
                        } else {
                            composer.m0()
                        }
                        q0.d_2.a0(setMeasurePolicy, busyPolicy, composer)
                        q0.d_2.a0(setLocals, busyLocals, composer)
                        if (composer.O || composer.O() != busyHash) {
                            NodeUpdates.setKeyHash(busyHash, composer, busyHash, setKeyHash)
                        }
                        q0.d_2.a0(setModifier, busyModifier, composer)
                        n0.P0_2.a(
                            2f, 0, 438, 24, ThemeColors.accent, 0L,
                            androidx.compose.foundation.layout.d_2.k(emptyModifier, 32f), composer
                        )
                        b0.b_2.b(androidx.compose.foundation.layout.d_2.e(emptyModifier, 14f), composer)
                        n0.o1_2.b(
                            Dialogs.resolveStringComposable(PlatformStrings.busyMessage, composer), null,
                            textColor, a.a_2.G(15), null, null, null, 0L, null, null, 0L, 0,
                            false, 0, 0, null, null, composer, 3456, 0, 131058
                        )
                        // These close the busy column and then the overlay box, innermost first.
                        composer.s(true)
                        composer.s(true)
                    }
                }
            }
        }
        // Both variants return only Unit, and their output is the emitted UI.
        return Unit
    }
}
