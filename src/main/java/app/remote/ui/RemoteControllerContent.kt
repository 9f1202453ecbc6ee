package app.remote.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import java.util.WeakHashMap
import kotlin.math.roundToInt
import kotlin.reflect.KFunction
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MagicButtonPreferences
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import app.remote.actions.InsetOffsetLambda
import app.remote.actions.PanelActionLambda
import app.remote.compose.ComposerGroups
import app.remote.geometry.FitCalculator
import app.remote.gestures.ModifierConfigLambda
import app.remote.input.IntStateSetter
import app.remote.layout.FrameFitter
import app.remote.layout.FrameRect
import app.remote.layout.MediaProfileHolder
import app.remote.layout.ScaleMode
import app.remote.layout.StreamLayout
import app.remote.panel.PanelController
import app.remote.panel.PanelFunctionReference
import app.remote.stream.StreamStatus
import app.remote.stream.VideoSize
import app.remote.stream.VideoSizes

/**
 * This is the composable content of a BoxWithConstraints. It arranges the stream content with the
 * optional magic bar and key panel, runs the resize and layout effects, and then draws the
 * toolbar.
 */
class RemoteControllerContent(
    val density: Density,
    val viewModel: ControllerViewModel,
    val isActive: Boolean,
    val remoteState: ControllerUiState,
    val searchText: State<*>,
    val sentResult: State<*>,
    val selectedItem: State<*>,
    val sizeHolder: MutableIntState,
    val layoutState: StreamLayout,
    val selectedBounds: State<*>,
    val scrollPosition: q0.Z_2,
    val loading: State<*>,
    val deviceId: String,
    val pageSpec: MediaProfileHolder,
    val title: String,
    val uiMode: State<*>,
    val listener: PanelController,
    val isPlaying: State<*>,
    val onSelect: Function0<*>,
    val onRefresh: Function0<*>,
    val showControls: State<*>,
    val focusedIndex: State<*>,
    val scale: State<*>,
    val offset: State<*>,
    val volume: State<*>,
    val brightness: State<*>,
    val contentPadding: State<*>,
    val bottomInset: FrameRect,
    val topInset: State<*>,
    val minWidth: Float,
    val minHeight: Float,
    val maxWidth: Float,
    val maxHeight: Float,
    val window: FrameRect,
    val lifecycleOwner: androidx.lifecycle.w_2,
    val isLandscape: Boolean,
    val timeoutMillis: Long,
    val timeState: State<*>,
    val dialogState: DialogState,
    val isEnabled: Boolean,
    val colorScheme: W.c_2,
    val isCompact: Boolean,
    val isExpanded: Boolean,
    val onBack: Function0<*>,
    val textStyle: W.c_2,
    val isTablet: Boolean,
    val errorState: State<*>,
    val warningState: State<*>,
    val iconSet: IconSet,
    val progressState: State<*>,
    val retryState: State<*>,
    val mediaProfile: MediaSettings,
    val mediaSession: Pair<*, *>,
    val pagerState: State<*>,
    val listState: q0.Z_2,
    val playbackState: State<*>,
    val shape: W.c_2,
    val audioState: State<*>,
    val inputState: State<*>,
    val networkState: MutableState<*>,
    val label: String,
    val subtitleState: State<*>,
    val actions: ActionRegistry,
    val expandedState: State<*>,
    val onClose: Function1<*, *>?,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {

    companion object {
        /** Moves [rect] down by the offset that [offsetProvider] currently returns. */
        @JvmStatic
        fun applyVerticalOffset(offsetProvider: Function0<*>, rect: FrameRect): FrameRect {
            // A provider result that is not a Number, null included, throws here.
            val offset = (offsetProvider.invoke() as Number).toFloat()
            // A zero offset returns the same instance, and -0.0f counts as zero.
            if (offset == 0.0f) {
                return rect
            }
            // Only top is replaced. All other fields of the rect are kept.
            return rect.copy(top = rect.top + offset)
        }
    }

    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        val constraints = scope.constraints
        // The body runs unless the scope is reported unchanged and the composer allows skipping.
        // When the scope bits are unset, composer.changed(scope) supplies 4 for changed or 2 for
        // same. In the skipped case, skipToGroupEnd keeps the previous output.
        if (((if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed) and 0x13) != 18 || !composer.skipping) {
            var containerSize = IntSize(constraints.maxWidth, constraints.maxHeight)
            val panelSpace = scope.maxHeight.value - 72
            val panelSpaceDp = Dp(panelSpace)
            // 48 dp is the floor for both the normal and the expanded panel height.
            val minPanelHeight = 48f
            panelSpaceDp.coerceAtLeast(Dp(minPanelHeight))
            val insetsViewMap: WeakHashMap<*, *> = b0.p0_2.v
            val windowInsets = b0.N_2.e(composer).c
            val systemBarsBottom = b0.N_2.e(composer).r.e().d
            val imeBottom = b0.N_2.e(composer).q.e().d
            // Only the part of the bottom inset that both the system bars and the keyboard cover
            // is used, never below 0. For example, bars of 48 px with the keyboard closed give 0,
            // and bars of 48 px with a 300 px keyboard give 48. This becomes the bottom padding of
            // the outer node.
            var overlapBottom = Math.min(systemBarsBottom, imeBottom)
            if (overlapBottom < 0) {
                overlapBottom = 0
            }

            composer.startReplaceGroup(-1943699184)
            val invalidBottomOffset = composer.changed(windowInsets) or composer.changed(density) or composer.changed(overlapBottom)
            var bottomOffsetValue = composer.rememberedValue()
            // The provider is rebuilt only when the insets, density or overlap change. sizeHolder
            // is not a key, so a changed holder alone keeps the old provider.
            if (invalidBottomOffset || bottomOffsetValue == Composer.Empty) {
                bottomOffsetValue = BottomOffsetProvider(windowInsets, density, overlapBottom, sizeHolder)
                composer.updateRememberedValue(bottomOffsetValue)
            }
            val bottomOffset = bottomOffsetValue as Function0<*>
            composer.endReplaceGroup()

            val bottomPanelVisible: Boolean
            // The bottom panel counts as visible when the keyboard is open, the controls are
            // shown, or the KEYS panel is selected.
            if (imeBottom <= 0 && !(showControls.value as Boolean) && (uiMode.value as ControlPanel) != ControlPanel.KEYS) {
                bottomPanelVisible = false
            } else {
                bottomPanelVisible = true
            }

            val magicState: State<*> = q0.d_2.z(viewModel.magicButtonsState, composer)
            val now: Long = SystemClock.uptimeMillis()
            val initialMagicState = magicState.value as MagicButtonsState
            composer.startReplaceGroup(-1943688230)
            val invalidClockProducer = composer.changed(magicState)
            var clockProducerValue = composer.rememberedValue()
            if (invalidClockProducer || clockProducerValue == Composer.Empty) {
                // The producer is rebuilt when magicState changes. The clock itself starts at the
                // uptime read above and at the state's value at this point.
                clockProducerValue = MagicButtonClockProducer(magicState, null)
                composer.updateRememberedValue(clockProducerValue)
            }
            val clockProducer = clockProducerValue as Function2<*, *, *>
            composer.endReplaceGroup()
            val clock: MutableState<*> = q0.d_2.S(now, initialMagicState, clockProducer, composer, 0)

            val noButtons = emptyList<Any?>()
            // Magic buttons only show for the device the view model currently controls.
            val visibleButtons: List<*>
            // Buttons need every one of these: an active controller, no open panel, mode NONE or
            // KEYS, fresh state, and a device id that equals the view model's current one. Failing
            // any one of them yields the shared empty list.
            if (isActive && !RemoteControllerComposables.isPanelOpen(focusedIndex) && ((uiMode.value as ControlPanel) == ControlPanel.NONE || (uiMode.value as ControlPanel) == ControlPanel.KEYS)
                && !(magicState.value as MagicButtonsState).isStale && (magicState.value as MagicButtonsState).deviceId != null
                && (magicState.value as MagicButtonsState).deviceId == viewModel.currentDeviceId()) {
                val catalog = (magicState.value as MagicButtonsState).catalog
                val nowMillis = (clock.value as Number).toLong()
                val preferences: MagicButtonPreferences = remoteState.magicButtonPreferences
                // The list depends on the clock value, so a new clock value can change which
                // buttons appear without any other input changing.
                visibleButtons = catalog.buttonsAt(nowMillis, bottomPanelVisible, preferences.pinnedButtons, preferences.hiddenButtons)
            } else {
                visibleButtons = noButtons
            }

            val magicBarHeight = 52f
            // For example, at density 2.75 the 52 dp bar becomes 143 px.
            val magicBarHeightPx = density.run { Dp(magicBarHeight).roundToPx() }
            val containerWidth = containerSize.width
            val containerHeight = containerSize.height
            val videoWidth = (scale.value as IntSize).width.toDouble()
            val videoHeight = (scale.value as IntSize).height.toDouble()
            // The frame is fitted against the full container, before any height is reserved for
            // the magic bar, so the overlay test below sees the unreduced layout.
            val fittedFrame = FitCalculator.fit(FrameFitter(), containerWidth, containerHeight, videoWidth, videoHeight, ScaleMode.FIT)

            // The bar can overlay the free space below the frame when the selection stays above it.
            val magicBarFits: Boolean
            // The bar may overlay only when no bottom panel is shown and the gap above the fitted
            // frame is at least one bar tall. With a 2000 px container and a 143 px bar, a
            // selection must end at or above 1857 px.
            if (!bottomPanelVisible && fittedFrame.top >= magicBarHeightPx) {
                val bounds = selectedBounds.value as FrameRect?
                if (bounds != null) {
                    val top = bounds.top
                    magicBarFits = bounds.height + top <= containerHeight - magicBarHeightPx
                } else {
                    magicBarFits = true
                }
            } else {
                magicBarFits = false
            }
            // Space is taken from the content only when there are buttons and they cannot overlay.
            // An empty list never shrinks the content.
            val reserveMagicBar = !(visibleButtons as Collection<*>).isEmpty() && !magicBarFits
            if (reserveMagicBar) {
                val reducedHeight = containerHeight - magicBarHeightPx
                // The height is kept at least 1 px. A 100 px container with a 143 px bar therefore
                // becomes 1 px tall rather than negative.
                containerSize = IntSize(containerWidth, if (reducedHeight < 1) 1 else reducedHeight)
            }

            composer.startReplaceGroup(-1943643258)
            val invalidInsetOffset = composer.changed(searchText) or composer.changed(windowInsets) or composer.changed(density)
            var insetOffsetValue = composer.rememberedValue()
            if (invalidInsetOffset || insetOffsetValue == Composer.Empty) {
                insetOffsetValue = InsetOffsetLambda(windowInsets, density, searchText, 2)
                composer.updateRememberedValue(insetOffsetValue)
            }
            val insetOffset = insetOffsetValue as Function0<*>
            composer.endReplaceGroup()

            // The keyboard inset is in px, so it is converted to dp before being subtracted. For
            // example, maxHeight 800 dp with a 300 dp keyboard gives 340, which is clamped to 180.
            // With maxHeight 400 dp it gives -60, which is raised to 48.
            val availableHeight = scope.maxHeight.value - density.run { imeBottom.toDp() }.value - 160
            val panelHeight = Dp(availableHeight).coerceIn(Dp(minPanelHeight), Dp(180f)).value
            // The expanded panel limit is maxHeight minus 112 dp, but never below the 48 dp floor.
            val expandedSpace = scope.maxHeight.value - 112
            val maxPanelHeight = Dp(expandedSpace).coerceAtLeast(Dp(minPanelHeight)).value

            // Size in dp that the remote side is asked to render, kept within 1..32768 and a 4:1 aspect limit.
            val widthDp = containerSize.width.toDouble() / density.density
            val heightDp = containerSize.height.toDouble() / density.density
            var targetSize: VideoSize?
            if (!widthDp.isInfinite() && !widthDp.isNaN() && !heightDp.isInfinite() && !heightDp.isNaN()
                && !(widthDp < 0.5) && !(heightDp < 0.5)) {
                // Values above 32768 are capped before rounding, and the result is kept within
                // 1..32768.
                var targetWidth = (if (widthDp > 32768.0) 32768.0 else widthDp).roundToInt().coerceIn(1, 32768)
                val targetHeight = (if (heightDp > 32768.0) 32768.0 else heightDp).roundToInt().coerceIn(1, 32768)
                val heightLong = targetHeight.toLong()
                val ratioLimit = 4L
                // The width is limited to four times the height. For example, 2000 x 400 becomes
                // 1600 x 400. Only one of the two limits can apply, because they cannot both be
                // exceeded.
                if (targetWidth > heightLong * ratioLimit) {
                    targetWidth = targetHeight * 4
                }
                // The height is limited to four times the width. For example, 300 x 2000 becomes
                // 300 x 1200.
                val finalHeight = if (heightLong > targetWidth * ratioLimit) targetWidth * 4 else targetHeight
                targetSize = VideoSize(targetWidth, finalHeight)
                // Even a clamped size can still be rejected by VideoSizes.isValid, and then no
                // target is sent.
                if (!VideoSizes.isValid(targetSize)) {
                    targetSize = null
                }
            } else {
                targetSize = null
            }

            val videoSizeState: State<*> = q0.d_2.W(scale.value as IntSize, composer)
            val resizeEnabled = remoteState.resizeToFitEnabled
            val qualityModes: Map<*, *> = remoteState.qualityModesByDevice
            val sentPair = sentResult.value as Pair<*, *>?
            val resizeRequest: Pair<Any?, VideoSize>?
            if (resizeEnabled && sentPair != null && targetSize != null && VideoSizes.isValid(targetSize)) {
                val sentSize = sentPair.second as VideoSize
                // For example, if 1600 x 900 was sent (1.778) and the target is 393 x 800 (0.491),
                // the ratio quotient is 0.276. That is off by 72 %, so a request is made. A target
                // of 1.80 against 1.778 is off by only 1.2 % and gives none.
                val sentRatio = sentSize.width.toDouble() / sentSize.height
                // Ask for a new size only when the aspect ratio moved by more than 3 %.
                if (Math.abs(targetSize.width.toDouble() / targetSize.height / sentRatio - 1) > 0.03) {
                    resizeRequest = Pair(sentPair.first, targetSize)
                } else {
                    resizeRequest = null
                }
            } else {
                resizeRequest = null
            }

            composer.startReplaceGroup(-1943610985)
            // The remembered block is refreshed when any of these inputs or selectedItem change.
            // It is handed over together with resizeRequest, which is the key passed alongside it.
            val invalidResize = composer.changed(resizeRequest) or composer.changedInstance(viewModel) or composer.changed(sentResult) or composer.changed(containerSize) or composer.changed(videoSizeState)
            val invalidResizeEffect = invalidResize or composer.changed(selectedItem)
            var resizeEffectValue = composer.rememberedValue()
            if (invalidResizeEffect || resizeEffectValue == Composer.Empty) {
                resizeEffectValue = StreamResizeEffect(resizeRequest, containerSize, viewModel, sentResult, videoSizeState, selectedItem, null)
                composer.updateRememberedValue(resizeEffectValue)
            }
            val resizeEffect = resizeEffectValue as Function2<*, *, *>
            composer.endReplaceGroup()
            q0.d_2.g(resizeEffect, resizeRequest, composer)

            // These keys go with the layout sync block. They differ from the set that rebuilds the
            // remembered instance below, so changing one set does not change the other.
            val effectKeys = arrayOf<Any?>(
                containerSize,
                scale.value as IntSize,
                offset.value as IntSize,
                systemBarsBottom,
                imeBottom,
                showControls.value as Boolean,
                sizeHolder.intValue,
                volume.value as I0.c_2,
                layoutState,
                RemoteControllerComposables.pendingResize(selectedItem),
            )
            composer.startReplaceGroup(-1943579861)
            val invalidLayoutSync = composer.changed(selectedBounds) or composer.changed(selectedItem) or composer.changed(scrollPosition) or composer.changed(containerSize) or composer.changedInstance(layoutState) or composer.changed(loading) or composer.changed(imeBottom) or composer.changed(overlapBottom) or composer.changed(density) or composer.changed(searchText) or composer.changed(systemBarsBottom)
            val rememberedLayoutSync = composer.rememberedValue()
            val layoutSyncValue: Any?
            if (!invalidLayoutSync && rememberedLayoutSync != Composer.Empty) {
                layoutSyncValue = rememberedLayoutSync
            } else {
                layoutSyncValue = LayoutSyncEffect(containerSize, layoutState, imeBottom, overlapBottom, sizeHolder, density, systemBarsBottom, selectedBounds, insetOffset, selectedItem, scrollPosition, brightness, contentPadding, scale, loading, offset, showControls, volume, searchText, null)
                composer.updateRememberedValue(layoutSyncValue)
            }
            val layoutSyncEffect = layoutSyncValue as Function2<*, *, *>
            composer.endReplaceGroup()
            q0.d_2.j(effectKeys, layoutSyncEffect, composer)

            // The bottom padding is the shared inset in dp, so content is never placed under both
            // the system bars and the keyboard at once.
            val rowModifier = androidx.compose.foundation.layout.c_2.l(androidx.compose.foundation.layout.d_2.c(Modifier), 0.0f,
                0.0f, 0.0f, density.run { overlapBottom.toDp() }.value, 7)
            composer.startReplaceGroup(-1943477562)
            val fullscreenModifier: Modifier
            if (RemoteControllerComposables.isFullscreen(focusedIndex)) {
                composer.startReplaceGroup(-1943476336)
                var fullscreenConfigValue = composer.rememberedValue()
                if (fullscreenConfigValue == Composer.Empty) {
                    // This config has no keys, so it is created once per slot and kept for as long
                    // as fullscreen lasts.
                    fullscreenConfigValue = ModifierConfigLambda(4)
                    composer.updateRememberedValue(fullscreenConfigValue)
                }
                val fullscreenConfig = fullscreenConfigValue as Function1<*, *>
                composer.endReplaceGroup()
                fullscreenModifier = h1.m_2.a(Modifier, fullscreenConfig)
            } else {
                fullscreenModifier = Modifier
            }
            composer.endReplaceGroup()
            val contentModifier = rowModifier.then(fullscreenModifier)

            val verticalAlignment = C0.b_2.n
            val horizontalArrangement = b0.i_2.c
            val rowPolicy = b0.s_2.a(horizontalArrangement, verticalAlignment, composer, 48)
            val rowKeyHash = q0.d_2.I(composer)
            val rowLocals = composer.currentCompositionLocalMap
            val rowMaterialized = C0.a_2.c(contentModifier, composer)
            val rowFactory = ComposeUiNode.Constructor
            // The node is created on first insertion and reused afterwards. The composite key hash
            // is written only when inserting or when it differs from the remembered one.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(rowFactory)
            } else {
                composer.useNode()
            }
            q0.d_2.a0(ComposeUiNode.SetMeasurePolicy, rowPolicy, composer)
            q0.d_2.a0(ComposeUiNode.SetResolvedCompositionLocals, rowLocals, composer)
            val rowSetKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                LayoutNodes.setCompositeKeyHash(rowKeyHash, composer, rowKeyHash, rowSetKeyHash)
            }
            q0.d_2.a0(ComposeUiNode.SetModifier, rowMaterialized, composer)

            if (!(1.0f > 0.0)) {
                throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
            }
            // Weight 1 with fill lets the content take whatever space its sibling panel leaves.
            val weightedModifier = b4.b_2.r(androidx.compose.foundation.layout.d_2.d(LayoutWeightElement(1.0f, true)))
            composer.startReplaceGroup(-1333655010)
            var sizeCallbackValue = composer.rememberedValue()
            if (sizeCallbackValue == Composer.Empty) {
                sizeCallbackValue = StateUpdateLambda(5, offset)
                composer.updateRememberedValue(sizeCallbackValue)
            }
            val onContentSized = sizeCallbackValue as Function1<*, *>
            composer.endReplaceGroup()
            b0.b_2.a(androidx.compose.ui.layout.a_2.f(weightedModifier, onContentSized), null,
                y0.f.b(1262329315,
                    RemoteScreenContent(pageSpec, isActive, loading, bottomInset, topInset, title, minWidth, minHeight, density, maxWidth,
                        maxHeight, selectedBounds, viewModel, window, insetOffset, containerSize, deviceId, lifecycleOwner, isLandscape,
                        timeoutMillis, timeState, dialogState, isEnabled, colorScheme, isCompact, remoteState, isExpanded, onRefresh,
                        onBack, textStyle, isTablet, visibleButtons, reserveMagicBar, fittedFrame, magicBarHeightPx, magicBarHeight,
                        magicState, bottomPanelVisible, uiMode, targetSize, errorState, warningState, selectedItem, sentResult, listener,
                        bottomOffset, iconSet, progressState, layoutState, retryState, mediaProfile, mediaSession, pagerState, scale,
                        offset, volume, listState, playbackState, focusedIndex, shape, audioState, inputState, networkState, label,
                        subtitleState), composer), composer, 3072, 6)

            composer.startReplaceGroup(-1332889943)
            val invalidPanelOffset = composer.changed(bottomOffset)
            var panelOffsetValue = composer.rememberedValue()
            if (invalidPanelOffset || panelOffsetValue == Composer.Empty) {
                // The offset lambda is rebuilt only when a new bottomOffset instance appears.
                panelOffsetValue = OffsetLambda(bottomOffset, 0)
                composer.updateRememberedValue(panelOffsetValue)
            }
            val panelOffset = panelOffsetValue as Function1<*, *>
            composer.endReplaceGroup()
            val panelModifier = androidx.compose.foundation.layout.c_2.d(Modifier, panelOffset)
            val panelPolicy = b0.s_2.a(horizontalArrangement, verticalAlignment, composer, 48)
            val panelKeyHash = q0.d_2.I(composer)
            val panelLocals = composer.currentCompositionLocalMap
            val panelMaterialized = C0.a_2.c(panelModifier, composer)
            val panelFactory = ComposeUiNode.Constructor
            // This node opens before the outer one is closed, so the panel is a child of the outer
            // node. Both are closed together at the end of the panel block.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(panelFactory)
            } else {
                composer.useNode()
            }
            q0.d_2.a0(ComposeUiNode.SetMeasurePolicy, panelPolicy, composer)
            q0.d_2.a0(ComposeUiNode.SetResolvedCompositionLocals, panelLocals, composer)
            val panelSetKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != panelKeyHash) {
                LayoutNodes.setCompositeKeyHash(panelKeyHash, composer, panelKeyHash, panelSetKeyHash)
            }
            q0.d_2.a0(ComposeUiNode.SetModifier, panelMaterialized, composer)

            composer.startReplaceGroup(-801617620)
            // A dedicated 52 dp slot is placed here only when height was reserved. The overlay
            // case gets visibleButtons and reserveMagicBar through RemoteScreenContent instead.
            if (reserveMagicBar) {
                val barModifier = androidx.compose.foundation.layout.d_2.e(Modifier, magicBarHeight)
                composer.startReplaceGroup(-801615233)
                // The click handler is rebuilt when the view model instance, magicState or the
                // panel visibility changes, because all three are captured.
                val invalidButtonClick = composer.changedInstance(viewModel) or composer.changed(magicState) or composer.changed(bottomPanelVisible)
                var buttonClickValue = composer.rememberedValue()
                if (invalidButtonClick || buttonClickValue == Composer.Empty) {
                    buttonClickValue = MagicButtonClickLambda(viewModel, bottomPanelVisible, magicState, 0)
                    composer.updateRememberedValue(buttonClickValue)
                }
                val onButtonClick = buttonClickValue as Function1<*, *>
                composer.endReplaceGroup()
                RemoteControllerComposables.MagicButtonBar(visibleButtons, barModifier, onButtonClick, composer, 48)
            }
            composer.endReplaceGroup()

            // Only the third panel kind draws anything. Every branch opens its own group so that
            // switching panels does not reuse another branch's slots, and an ordinal outside 0..3
            // throws.
            val panelOrdinal = RemoteControllerComposables.currentPanel(uiMode).ordinal
            when (panelOrdinal) {
                0 -> {
                    composer.startReplaceGroup(-801610864)
                    composer.endReplaceGroup()
                }
                1 -> {
                    composer.startReplaceGroup(919912936)
                    composer.endReplaceGroup()
                }
                2 -> {
                    composer.startReplaceGroup(920223835)
                    val shortcutKeys: List<*> = remoteState.keyboard.shortcutKeys
                    val repeatInterval = remoteState.keyRepeatIntervalMillis
                    val parsedLabel = ShortcutParser.parse(label)
                    composer.startReplaceGroup(-801588979)
                    var toggleControlsValue = composer.rememberedValue()
                    if (toggleControlsValue == Composer.Empty) {
                        toggleControlsValue = StateUpdateLambda(4, showControls)
                        composer.updateRememberedValue(toggleControlsValue)
                    }
                    val onToggleControls = toggleControlsValue as Function1<*, *>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-801584528)
                    // The close handler captures uiMode and listener, so it is rebuilt when either
                    // of them changes.
                    val invalidClosePanel = composer.changed(uiMode) or composer.changedInstance(listener)
                    var closePanelValue = composer.rememberedValue()
                    if (invalidClosePanel || closePanelValue == Composer.Empty) {
                        closePanelValue = PanelCloseLambda(listener, uiMode, expandedState, 0)
                        composer.updateRememberedValue(closePanelValue)
                    }
                    val onClosePanel = closePanelValue as Function0<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-801581498)
                    val invalidPanelState = composer.changed(uiMode)
                    var panelStateValue = composer.rememberedValue()
                    if (invalidPanelState || panelStateValue == Composer.Empty) {
                        panelStateValue = PanelStateLambda(subtitleState, uiMode, 1)
                        composer.updateRememberedValue(panelStateValue)
                    }
                    val onPanelState = panelStateValue as Function0<*>
                    var heightSetterValue = ComposerGroups.restartGroup(-801586862, composer)
                    if (heightSetterValue == Composer.Empty) {
                        heightSetterValue = IntStateSetter(6, sizeHolder)
                        composer.updateRememberedValue(heightSetterValue)
                    }
                    val onPanelHeightChange = heightSetterValue as Function1<*, *>
                    composer.endReplaceGroup()
                    RemoteControllerComposables.ShortcutKeyPanel(shortcutKeys, viewModel, panelHeight, isActive, actions, repeatInterval, maxPanelHeight, parsedLabel, label, onToggleControls, onClosePanel, onPanelState, onPanelHeightChange, composer, 805306368)
                    composer.endReplaceGroup()
                }
                3 -> {
                    composer.startReplaceGroup(-801579600)
                    composer.endReplaceGroup()
                }
                else -> {
                    composer.startReplaceGroup(-801611262)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
            }
            // These close the panel node and then the outer node, in the reverse of the order they
            // were opened.
            composer.endNode()
            composer.endNode()

            val openDeviceMenu = DeviceActions.rememberOpenAction(viewModel, remoteState.selectedDeviceId(), isActive, RemoteControllerComposables.isFullscreen(focusedIndex), composer)
            val fullscreenKey: Boolean = RemoteControllerComposables.isFullscreen(focusedIndex)
            composer.startReplaceGroup(-1942654124)
            val invalidViewModelEffect = composer.changedInstance(viewModel)
            var viewModelEffectValue = composer.rememberedValue()
            if (invalidViewModelEffect || viewModelEffectValue == Composer.Empty) {
                viewModelEffectValue = ViewModelStateEffect(viewModel, focusedIndex, null, 0)
                composer.updateRememberedValue(viewModelEffectValue)
            }
            val viewModelEffect = viewModelEffectValue as Function2<*, *, *>
            composer.endReplaceGroup()
            // The effect is keyed on fullscreen, so entering or leaving fullscreen restarts it.
            // The block is rebuilt only for a new view model instance.
            q0.d_2.g(viewModelEffect, fullscreenKey, composer)

            composer.startReplaceGroup(-1942652161)
            val invalidDeviceItems = composer.changed(deviceId)
            var deviceItemsValue = composer.rememberedValue()
            if (invalidDeviceItems || deviceItemsValue == Composer.Empty) {
                // Switching deviceId resets the items to the shared empty list. Other
                // recompositions keep the current state.
                deviceItemsValue = q0.d_2.R(noButtons)
                composer.updateRememberedValue(deviceItemsValue)
            }
            val deviceItems = deviceItemsValue as State<*>
            composer.endReplaceGroup()
            val fullscreenEffectKey: Boolean = RemoteControllerComposables.isFullscreen(focusedIndex)
            val activeEffectKey: Boolean = isActive
            composer.startReplaceGroup(-1942646449)
            val invalidActiveEffect = composer.changed(deviceItems) or composer.changed(isActive) or composer.changedInstance(viewModel)
            var activeEffectValue = composer.rememberedValue()
            if (invalidActiveEffect || activeEffectValue == Composer.Empty) {
                activeEffectValue = ActiveDeviceEffect(isActive, viewModel, deviceItems, focusedIndex, null)
                composer.updateRememberedValue(activeEffectValue)
            }
            val activeEffect = activeEffectValue as Function2<*, *, *>
            composer.endReplaceGroup()
            // The block is keyed on fullscreen, activity and deviceId, so a change in any of them
            // restarts it with the current captures.
            q0.d_2.i(fullscreenEffectKey, activeEffectKey, deviceId, activeEffect, composer)

            val fullscreen = RemoteControllerComposables.isFullscreen(focusedIndex)
            val defaultDeviceName: ResourceText = ControllerTexts.defaultDeviceName
            // This is a linear search for the first device whose id equals the selected one, so
            // with duplicate ids the first one wins. An empty list or no match yields null.
            val deviceIterator = (remoteState.devices as Iterable<*>).iterator()
            var matchingDevice: Any?
            do {
                if (!deviceIterator.hasNext()) {
                    matchingDevice = null
                    break
                }
                matchingDevice = deviceIterator.next()
            } while ((matchingDevice as DeviceInfo).id != remoteState.selectedDeviceId())
            val selectedDevice = matchingDevice as DeviceInfo?
            // A blank device name falls back to the default label.
            val deviceNameText: UiText = selectedDevice?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { RawText(it) }
                ?: ControllerTexts.defaultDeviceName
            val deviceName = deviceNameText.asString(0, composer)
            val items = deviceItems.value as List<*>
            val showHints = remoteState.keyboard.showHints
            val adaptiveLabel: ResourceText = QualityModes.adaptiveLabel
            val profile: RemoteMediaProfile? = pageSpec.profile
            // The profile's maxResolution is used only outside "adaptive" mode and only when a
            // profile is present. Otherwise the default from StreamSettings applies.
            val resolutionLimit: Int? = if (QualityModes.modeFor(remoteState.selectedDeviceId(), qualityModes) != "adaptive" && profile != null) profile.maxResolution else null
            val maxResolution = resolutionLimit ?: StreamSettings.defaultMaxResolution(remoteState)
            val canEdit = isActive && !remoteState.isReadOnly
            val readOnly = remoteState.isReadOnly
            val statusText = remoteState.statusText
            val connection = remoteState.connectionState
            // Controls are disabled while isPlaying is true or while remoteState reports busy.
            val controlsEnabled = !(isPlaying.value as Boolean) && !remoteState.isBusy()

            composer.startReplaceGroup(-1942595696)
            val invalidPlaybackToggle = composer.changedInstance(viewModel)
            var playbackToggleValue = composer.rememberedValue()
            if (invalidPlaybackToggle || playbackToggleValue == Composer.Empty) {
                // Each view model function reference below is remembered per group and rebuilt
                // only when the view model instance changes.
                playbackToggleValue = ViewModelFunctionReference(13, viewModel)
                composer.updateRememberedValue(playbackToggleValue)
            }
            val onPlaybackToggle = playbackToggleValue as KFunction<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942594039)
            val invalidVolumeChange = composer.changedInstance(viewModel)
            var volumeChangeValue = composer.rememberedValue()
            if (invalidVolumeChange || volumeChangeValue == Composer.Empty) {
                volumeChangeValue = ViewModelFunctionReference(0, viewModel)
                composer.updateRememberedValue(volumeChangeValue)
            }
            val onVolumeChange = volumeChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val qualityMode = QualityModes.modeFor(remoteState.selectedDeviceId(), qualityModes)
            val resolution = StreamSettings.resolution(remoteState)
            val supportsHdr = StreamSettings.supportsHdr(remoteState)
            val gestureSettings = remoteState.gestureSettings
            composer.startReplaceGroup(-1942584846)
            val invalidResolutionChange = composer.changedInstance(viewModel)
            var resolutionChangeValue = composer.rememberedValue()
            if (invalidResolutionChange || resolutionChangeValue == Composer.Empty) {
                resolutionChangeValue = ViewModelFunctionReference(1, viewModel)
                composer.updateRememberedValue(resolutionChangeValue)
            }
            val onResolutionChange = resolutionChangeValue as KFunction<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942582801)
            val invalidHdrChange = composer.changedInstance(viewModel)
            var hdrChangeValue = composer.rememberedValue()
            if (invalidHdrChange || hdrChangeValue == Composer.Empty) {
                hdrChangeValue = ViewModelFunctionReference(2, viewModel)
                composer.updateRememberedValue(hdrChangeValue)
            }
            val onHdrChange = hdrChangeValue as KFunction<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942580981)
            val invalidGestureChange = composer.changedInstance(viewModel)
            var gestureChangeValue = composer.rememberedValue()
            if (invalidGestureChange || gestureChangeValue == Composer.Empty) {
                gestureChangeValue = ViewModelFunctionReference(3, viewModel)
                composer.updateRememberedValue(gestureChangeValue)
            }
            val onGestureSettingsChange = gestureChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val subtitleText = remoteState.subtitleText
            composer.startReplaceGroup(-1942577530)
            val invalidSubtitleChange = composer.changedInstance(viewModel)
            var subtitleChangeValue = composer.rememberedValue()
            if (invalidSubtitleChange || subtitleChangeValue == Composer.Empty) {
                subtitleChangeValue = ViewModelFunctionReference(4, viewModel)
                composer.updateRememberedValue(subtitleChangeValue)
            }
            val onSubtitleChange = subtitleChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val frameRateLimit: Int? = remoteState.frameRateLimit
            composer.startReplaceGroup(-1942574125)
            val invalidFrameRateChange = composer.changedInstance(viewModel)
            var frameRateChangeValue = composer.rememberedValue()
            if (invalidFrameRateChange || frameRateChangeValue == Composer.Empty) {
                frameRateChangeValue = ViewModelFunctionReference(5, viewModel)
                composer.updateRememberedValue(frameRateChangeValue)
            }
            val onFrameRateChange = frameRateChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val audioEnabled = remoteState.audioEnabled
            val audioMode = remoteState.audioMode
            composer.startReplaceGroup(-1942569777)
            val invalidAudioModeChange = composer.changedInstance(viewModel)
            var audioModeChangeValue = composer.rememberedValue()
            if (invalidAudioModeChange || audioModeChangeValue == Composer.Empty) {
                audioModeChangeValue = ViewModelFunctionReference(6, viewModel)
                composer.updateRememberedValue(audioModeChangeValue)
            }
            val onAudioModeChange = audioModeChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val clipboardSync = remoteState.clipboardSync
            composer.startReplaceGroup(-1942566415)
            val invalidClipboardChange = composer.changedInstance(viewModel)
            var clipboardChangeValue = composer.rememberedValue()
            if (invalidClipboardChange || clipboardChangeValue == Composer.Empty) {
                clipboardChangeValue = ViewModelFunctionReference(7, viewModel)
                composer.updateRememberedValue(clipboardChangeValue)
            }
            val onClipboardSyncChange = clipboardChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val showStats = remoteState.showStats
            val codec = remoteState.codec
            composer.startReplaceGroup(-1942561586)
            val invalidCodecChange = composer.changedInstance(viewModel)
            var codecChangeValue = composer.rememberedValue()
            if (invalidCodecChange || codecChangeValue == Composer.Empty) {
                codecChangeValue = ViewModelFunctionReference(8, viewModel)
                composer.updateRememberedValue(codecChangeValue)
            }
            val onCodecChange = codecChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val displayLayout = remoteState.displayLayout
            composer.startReplaceGroup(-1942558671)
            val invalidLayoutChange = composer.changedInstance(viewModel)
            var layoutChangeValue = composer.rememberedValue()
            if (invalidLayoutChange || layoutChangeValue == Composer.Empty) {
                layoutChangeValue = ViewModelFunctionReference(9, viewModel)
                composer.updateRememberedValue(layoutChangeValue)
            }
            val onDisplayLayoutChange = layoutChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val lowLatency = remoteState.lowLatency
            composer.startReplaceGroup(-1942554773)
            val invalidLatencyChange = composer.changedInstance(viewModel)
            var latencyChangeValue = composer.rememberedValue()
            if (invalidLatencyChange || latencyChangeValue == Composer.Empty) {
                latencyChangeValue = ViewModelFunctionReference(10, viewModel)
                composer.updateRememberedValue(latencyChangeValue)
            }
            val onLowLatencyChange = latencyChangeValue as KFunction<*>
            composer.endReplaceGroup()
            val streamStatus = networkState.value as StreamStatus
            composer.startReplaceGroup(-1942548500)
            val invalidStatusAction = composer.changedInstance(viewModel)
            var statusActionValue = composer.rememberedValue()
            if (invalidStatusAction || statusActionValue == Composer.Empty) {
                statusActionValue = ViewModelFunctionReference(11, viewModel)
                composer.updateRememberedValue(statusActionValue)
            }
            val onStatusAction = statusActionValue as KFunction<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942546704)
            val invalidReconnect = composer.changedInstance(viewModel)
            var reconnectValue = composer.rememberedValue()
            if (invalidReconnect || reconnectValue == Composer.Empty) {
                reconnectValue = PanelFunctionReference(2, viewModel)
                composer.updateRememberedValue(reconnectValue)
            }
            val onReconnect = reconnectValue as KFunction<*>
            composer.endReplaceGroup()

            // Device settings are offered only when a close callback exists and the device supports them.
            var settingsDeviceId = remoteState.selectedDeviceId()
            // A missing selected id, a null onClose, or a view model without settings for that id
            // all lead to no settings entry.
            if (settingsDeviceId == null || onClose == null || !viewModel.hasDeviceSettings(settingsDeviceId)) {
                settingsDeviceId = null
            }
            // The outer group wraps both branches, so whether the settings action exists does not
            // shift the slots of the groups that follow.
            composer.startReplaceGroup(-1942523306)
            val openDeviceSettings: Function0<*>?
            if (settingsDeviceId == null) {
                openDeviceSettings = null
            } else {
                composer.startReplaceGroup(-1332707005)
                val invalidDeviceSettings = composer.changed(isPlaying) or composer.changedInstance(remoteState) or composer.changed(onSelect) or composer.changed(onRefresh) or composer.changedInstance(viewModel) or composer.changed(onClose) or composer.changed(settingsDeviceId)
                var deviceSettingsValue = composer.rememberedValue()
                if (invalidDeviceSettings || deviceSettingsValue == Composer.Empty) {
                    deviceSettingsValue = DeviceSettingsAction(remoteState, onSelect, onRefresh, viewModel, onClose, settingsDeviceId, isPlaying, focusedIndex)
                    composer.updateRememberedValue(deviceSettingsValue)
                }
                openDeviceSettings = deviceSettingsValue as Function0<*>
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1942551712)
            // The panel action captures uiMode and listener, so it is rebuilt when either of them
            // changes.
            val invalidPanelAction = composer.changed(uiMode) or composer.changedInstance(listener)
            var panelActionValue = composer.rememberedValue()
            if (invalidPanelAction || panelActionValue == Composer.Empty) {
                panelActionValue = PanelActionLambda(listener, focusedIndex, uiMode, expandedState, 3)
                composer.updateRememberedValue(panelActionValue)
            }
            val onPanelAction = panelActionValue as Function0<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942541961)
            // The screen action captures these inputs, so it is rebuilt whenever any of them
            // changes.
            val invalidScreenAction = composer.changed(isPlaying) or composer.changedInstance(remoteState) or composer.changed(onSelect) or composer.changed(onRefresh) or composer.changedInstance(viewModel)
            var screenActionValue = composer.rememberedValue()
            if (invalidScreenAction || screenActionValue == Composer.Empty) {
                screenActionValue = ScreenActionLambda(remoteState, onSelect, onRefresh, viewModel, isPlaying, focusedIndex, 0)
                composer.updateRememberedValue(screenActionValue)
            }
            val onScreenAction = screenActionValue as Function0<*>
            var fullscreenToggleValue = ComposerGroups.restartGroup(-1942513410, composer)
            if (fullscreenToggleValue == Composer.Empty) {
                fullscreenToggleValue = StateToggleLambda(6, focusedIndex)
                composer.updateRememberedValue(fullscreenToggleValue)
            }
            val onToggleFullscreen = fullscreenToggleValue as Function0<*>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1942618914)
            val invalidEvent = composer.changedInstance(viewModel)
            var eventValue = composer.rememberedValue()
            if (invalidEvent || eventValue == Composer.Empty) {
                eventValue = ViewModelEventLambda(viewModel, 1, focusedIndex)
                composer.updateRememberedValue(eventValue)
            }
            val onEvent = eventValue as Function2<*, *, *>
            composer.endReplaceGroup()
            ControllerToolbar.Toolbar(fullscreen, deviceName, title, isActive, showHints, maxResolution, canEdit, readOnly, statusText,
                connection, audioEnabled, audioMode, onAudioModeChange as Function1<*, *>, openDeviceMenu, clipboardSync,
                onClipboardSyncChange as Function1<*, *>, showStats, codec, onCodecChange as Function1<*, *>, displayLayout,
                onDisplayLayoutChange as Function1<*, *>, lowLatency, onLowLatencyChange as Function1<*, *>, streamStatus,
                controlsEnabled, onPlaybackToggle as Function1<*, *>, onVolumeChange as Function1<*, *>,
                onFrameRateChange as Function1<*, *>, qualityMode, subtitleText, onSubtitleChange as Function1<*, *>,
                frameRateLimit, resolution, supportsHdr, gestureSettings, onResolutionChange as Function1<*, *>,
                onHdrChange as Function1<*, *>, onGestureSettingsChange as Function1<*, *>, onPanelAction,
                onStatusAction as Function1<*, *>, onReconnect as Function0<*>, onScreenAction, onToggleFullscreen, null,
                openDeviceSettings, items, onEvent, composer, 0)
        } else {
            // The scope is unchanged and skipping is allowed, so the previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
