/*
 * Lays out the remote-control screen inside a BoxWithConstraints. It first measures the available
 * space and decides whether the bottom panel and a magic button bar are shown. When the bar cannot
 * overlay free space, the stream area is shrunk to make room for it. From that size it derives a
 * dp target size and launches effects that ask the view model to resize the remote stream and keep
 * the layout state in step with insets, selection and scroll. A column then stacks the stream
 * content over an offset panel column, and the toolbar is drawn last with device name, stream
 * settings and remembered callbacks. Most inputs are untyped State holders cast at read time, so
 * each cast must match what the producer stores, or it throws ClassCastException.
 */
package app.remote.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlin.math.roundToInt
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MagicButtonPreferences
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import app.remote.actions.InsetOffsetLambda
import app.remote.actions.PanelActionLambda
import app.remote.geometry.FitCalculator
import app.remote.gestures.ModifierConfigLambda
import app.remote.input.IntStateSetter
import app.remote.layout.FrameFitter
import app.remote.layout.FrameRect
import app.remote.layout.MediaProfileHolder
import app.remote.layout.ScaleMode
import app.remote.layout.StreamLayout
import app.remote.layout.copy
import app.remote.layout.top
import app.remote.panel.PanelController
import app.remote.panel.PanelFunctionReference
import app.remote.stream.StreamStatus
import app.remote.stream.VideoSize
import app.remote.stream.VideoSizes

/**
 * [Content] is the composable content of a BoxWithConstraints. It arranges the stream content with the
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
    val scrollPosition: MutableLongState,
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
    val lifecycleOwner: Lifecycle,
    val isLandscape: Boolean,
    val timeoutMillis: Long,
    val timeState: State<*>,
    val dialogState: DialogState,
    val isEnabled: Boolean,
    val colorScheme: Animatable<*, *>,
    val isCompact: Boolean,
    val isExpanded: Boolean,
    val onBack: Function0<*>,
    val textStyle: Animatable<*, *>,
    val isTablet: Boolean,
    val errorState: State<*>,
    val warningState: State<*>,
    val iconSet: IconSet,
    val progressState: State<*>,
    val retryState: State<*>,
    val mediaProfile: MediaSettings,
    val mediaSession: Pair<*, *>,
    val pagerState: State<*>,
    val listState: MutableLongState,
    val playbackState: State<*>,
    val shape: Animatable<*, *>,
    val audioState: State<*>,
    val inputState: State<*>,
    val networkState: MutableState<*>,
    val label: String,
    val subtitleState: State<*>,
    val actions: ActionRegistry,
    val expandedState: State<*>,
    val onClose: Function1<*, *>?,
) {

    companion object {
        /** Moves [rect] down by the offset that [offsetProvider] currently returns. */
        @JvmStatic
        fun applyVerticalOffset(offsetProvider: Function0<*>, rect: FrameRect): FrameRect {
            // A value that is not a Number makes this cast throw, so the provider must always
            // return a number.
            val offset = (offsetProvider.invoke() as Number).toFloat()
            // A zero offset returns the same instance untouched; otherwise a copy is made, e.g. an
            // offset of 12 on a rect with top 30 gives a copy with top 42.
            if (offset == 0.0f) {
                return rect
            }
            return rect.copy(top = rect.top + offset)
        }
    }

    // Reads the constraints of the BoxWithConstraints scope it is given, so it must be called from
    // that scope's content lambda; the unchecked suppression covers the casts of untyped lambdas
    // and states to the function types Compose expects.
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Content(scope: BoxWithConstraintsScope) {
        val constraints = scope.constraints
        // Starts as the full pixel constraints; it is reduced later by the magic bar height when
        // the bar needs its own room.
        var containerSize = IntSize(constraints.maxWidth, constraints.maxHeight)
        val panelSpace = scope.maxHeight.value - 72
        val panelSpaceDp = Dp(panelSpace)
        val minPanelHeight = 48f
        panelSpaceDp.coerceAtLeast(Dp(minPanelHeight))
        // The same IME insets object is used as a remember key and handed to the bottom and inset
        // offset providers.
        val windowInsets = WindowInsets.ime
        val systemBarsBottom = WindowInsets.systemBars.getBottom(density)
        val imeBottom = WindowInsets.ime.getBottom(density)
        // The overlap is the bottom height covered by both the system bars and the keyboard, e.g.
        // bars of 48 px and a keyboard of 300 px give 48, and a closed keyboard (0) gives 0; the
        // clamp below keeps it from going negative.
        var overlapBottom = Math.min(systemBarsBottom, imeBottom)
        if (overlapBottom < 0) {
            overlapBottom = 0
        }

        // Rebuilt only when insets, density or overlap change; it also receives sizeHolder, which
        // the shortcut panel writes, and is shared by the panel column offset and the screen
        // content.
        val bottomOffset = remember(windowInsets, density, overlapBottom) {
            BottomOffsetProvider(windowInsets, density, overlapBottom, sizeHolder)
        } as Function0<*>

        val bottomPanelVisible: Boolean
        // The bottom panel is hidden only when the keyboard is closed, the controls are hidden and
        // the mode is not KEYS; any one of these makes it visible.
        if (imeBottom <= 0 && !(showControls.value as Boolean) && (uiMode.value as ControlPanel) != ControlPanel.KEYS) {
            bottomPanelVisible = false
        } else {
            bottomPanelVisible = true
        }

        // Collecting the view model's flow recomposes this content whenever the magic button state
        // changes.
        val magicState: State<*> = viewModel.magicButtonsState.collectAsState()
        val now: Long = SystemClock.uptimeMillis()
        val initialMagicState = magicState.value as MagicButtonsState
        val clockProducer = remember(magicState) { MagicButtonClockProducer(magicState, null) }
        // produceState starts the clock at the current uptime and restarts its producer whenever
        // the initial magic state key changes; the producer is kept per magicState holder.
        val clock: State<*> = produceState(now, initialMagicState, clockProducer as suspend ProduceStateScope<Long>.() -> Unit)

        // One empty list serves as the no-buttons value and as the initial device items below.
        val noButtons = emptyList<Any?>()
        // Magic buttons only show for the device the view model currently controls.
        val visibleButtons: List<*>
        // Besides the device check, buttons need an active screen, no panel open, a mode of NONE
        // or KEYS, a state that is not stale and a non-null device id.
        if (isActive && !RemoteControllerComposables.isPanelOpen(focusedIndex) && ((uiMode.value as ControlPanel) == ControlPanel.NONE || (uiMode.value as ControlPanel) == ControlPanel.KEYS)
            && !(magicState.value as MagicButtonsState).isStale && (magicState.value as MagicButtonsState).deviceId != null
            && (magicState.value as MagicButtonsState).deviceId == viewModel.currentDeviceId()) {
            val catalog = (magicState.value as MagicButtonsState).catalog
            val nowMillis = (clock.value as Number).toLong()
            val preferences: MagicButtonPreferences = remoteState.magicButtonPreferences
            // The catalog picks buttons by the produced clock time, whether the bottom panel is
            // visible, and the pinned and hidden sets from the preferences.
            visibleButtons = catalog.buttonsAt(nowMillis, bottomPanelVisible, preferences.pinnedButtons, preferences.hiddenButtons)
        } else {
            visibleButtons = noButtons
        }

        val magicBarHeight = 52f
        // The 52 dp bar height in whole pixels, e.g. 143 px at a density of 2.75.
        val magicBarHeightPx = density.run { Dp(magicBarHeight).roundToPx() }
        val containerWidth = containerSize.width
        val containerHeight = containerSize.height
        val videoWidth = (scale.value as IntSize).width.toDouble()
        val videoHeight = (scale.value as IntSize).height.toDouble()
        // The frame is fitted into the full container before any bar reduction, using the video
        // size held in scale.
        val fittedFrame = FitCalculator.fit(FrameFitter(), containerWidth, containerHeight, videoWidth, videoHeight, ScaleMode.FIT)

        // The bar can overlay the free space below the frame when the selection stays above it.
        val magicBarFits: Boolean
        // With the panel hidden and a top margin at least one bar high, the bar may overlay only
        // if the selection ends above the bar's zone; e.g. height 2000, bar 143, selection top
        // 1700 and height 200 gives 1900 > 1857, so it does not fit.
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
        // Room is reserved only when there are buttons to show and they cannot overlay the free
        // space.
        val reserveMagicBar = !(visibleButtons as Collection<*>).isEmpty() && !magicBarFits
        if (reserveMagicBar) {
            val reducedHeight = containerHeight - magicBarHeightPx
            // The height never drops below 1 px, e.g. a 100 px container with a 143 px bar gives
            // -43, which becomes 1.
            containerSize = IntSize(containerWidth, if (reducedHeight < 1) 1 else reducedHeight)
        }

        // Shared by the layout sync effect and the screen content, and rebuilt when the search
        // text holder, insets or density change.
        val insetOffset = remember(searchText, windowInsets, density) {
            InsetOffsetLambda(windowInsets, density, searchText, 2)
        } as Function0<*>

        // Panel height is the dp height left after the keyboard and 160 dp, clamped to 48..180 dp,
        // e.g. 800 dp with a 300 dp keyboard gives 340, so 180; with a 700 dp keyboard it gives
        // -60, so 48.
        val availableHeight = scope.maxHeight.value - density.run { imeBottom.toDp() }.value - 160
        val panelHeight = Dp(availableHeight).coerceIn(Dp(minPanelHeight), Dp(180f)).value
        // The expanded limit is the height minus 112 dp, never below 48 dp, e.g. 688 dp on an 800
        // dp screen.
        val expandedSpace = scope.maxHeight.value - 112
        val maxPanelHeight = Dp(expandedSpace).coerceAtLeast(Dp(minPanelHeight)).value

        // Size in dp that the remote side is asked to render, kept within 1..32768 and a 4:1 aspect limit.
        val widthDp = containerSize.width.toDouble() / density.density
        val heightDp = containerSize.height.toDouble() / density.density
        var targetSize: VideoSize?
        if (!widthDp.isInfinite() && !widthDp.isNaN() && !heightDp.isInfinite() && !heightDp.isNaN()
            && !(widthDp < 0.5) && !(heightDp < 0.5)) {
            // E.g. 1080 x 1800 px at density 2.625 is 411.43 x 685.71 dp, which rounds to 411 x
            // 686 and passes both ratio checks unchanged.
            var targetWidth = (if (widthDp > 32768.0) 32768.0 else widthDp).roundToInt().coerceIn(1, 32768)
            val targetHeight = (if (heightDp > 32768.0) 32768.0 else heightDp).roundToInt().coerceIn(1, 32768)
            val heightLong = targetHeight.toLong()
            val ratioLimit = 4L
            // A too-wide size has its width cut to four heights, e.g. 2000 x 300 dp becomes 1200 x
            // 300.
            if (targetWidth > heightLong * ratioLimit) {
                targetWidth = targetHeight * 4
            }
            // The height check uses the width after any cut; multiplying by a Long keeps the
            // comparison in Long range.
            val finalHeight = if (heightLong > targetWidth * ratioLimit) targetWidth * 4 else targetHeight
            targetSize = VideoSize(targetWidth, finalHeight)
            // Sizes that VideoSizes rejects are dropped as well.
            if (!VideoSizes.isValid(targetSize)) {
                targetSize = null
            }
        } else {
            targetSize = null
        }

        // rememberUpdatedState lets the running resize effect read the latest video size without
        // being restarted.
        val videoSizeState: State<*> = rememberUpdatedState(scale.value as IntSize)
        val resizeEnabled = remoteState.resizeToFitEnabled
        val qualityModes: Map<*, *> = remoteState.qualityModesByDevice
        val sentPair = sentResult.value as Pair<*, *>?
        val resizeRequest: Pair<Any?, VideoSize>?
        if (resizeEnabled && sentPair != null && targetSize != null && VideoSizes.isValid(targetSize)) {
            // The first element of the sent pair is carried into the request unchanged.
            val sentSize = sentPair.second as VideoSize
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

        val resizeEffect = remember(resizeRequest, viewModel, sentResult, containerSize, videoSizeState, selectedItem) {
            StreamResizeEffect(resizeRequest, containerSize, viewModel, sentResult, videoSizeState, selectedItem, null)
        }
        // Keyed only on the request, so a rebuilt block with the same request does not restart the
        // running effect.
        LaunchedEffect(resizeRequest, resizeEffect as suspend CoroutineScope.() -> Unit)

        // Any change among these values restarts the layout sync; including sizeHolder.intValue
        // means a change in the shortcut panel's height restarts it too.
        val effectKeys = arrayOf<Any?>(
            containerSize,
            scale.value as IntSize,
            offset.value as IntSize,
            systemBarsBottom,
            imeBottom,
            showControls.value as Boolean,
            sizeHolder.intValue,
            volume.value as Offset,
            layoutState,
            RemoteControllerComposables.pendingResize(selectedItem),
        )
        // The block gets State holders rather than values, so it reads current values even when
        // its remember keys have not changed.
        val layoutSyncEffect = remember(selectedBounds, selectedItem, scrollPosition, containerSize, layoutState, loading, imeBottom, overlapBottom, density, searchText, systemBarsBottom) {
            LayoutSyncEffect(containerSize, layoutState, imeBottom, overlapBottom, sizeHolder, density, systemBarsBottom, selectedBounds, insetOffset, selectedItem, scrollPosition, brightness, contentPadding, scale, loading, offset, showControls, volume, searchText, null)
        }
        LaunchedEffect(*effectKeys, block = layoutSyncEffect as suspend CoroutineScope.() -> Unit)

        // Bottom padding keeps the column above the area covered by both the system bars and the
        // keyboard, converted from px to dp.
        val rowModifier = Modifier.fillMaxSize().padding(bottom = density.run { overlapBottom.toDp() })
        val fullscreenModifier: Modifier = if (RemoteControllerComposables.isFullscreen(focusedIndex)) {
            // This config has no keys, so it is created once and kept for as long as
            // fullscreen lasts.
            val fullscreenConfig = remember { ModifierConfigLambda(4) }
            // clearAndSetSemantics also drops the semantics of every child, so in fullscreen only
            // this config is exposed to accessibility services.
            Modifier.clearAndSetSemantics(fullscreenConfig as SemanticsPropertyReceiver.() -> Unit)
        } else {
            Modifier
        }
        val contentModifier = rowModifier.then(fullscreenModifier)

        Column(contentModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Weight 1 with fill gives the stream area all height left after the panel column, and
            // clipping keeps its drawing inside.
            val weightedModifier = Modifier.weight(1.0f, true).fillMaxWidth().clipToBounds()
            // Remembered once around the offset holder; the measured IntSize of the stream area
            // goes to it, and offset is also a layout sync effect key.
            val onContentSized = remember { StateUpdateLambda(5, offset) } as (IntSize) -> Unit
            BoxWithConstraints(weightedModifier.onSizeChanged(onContentSized)) {
                // Built afresh on each recomposition and drawn in the inner scope; it receives the
                // possibly reduced container size and the frame fitted to the unreduced size.
                RemoteScreenContent(pageSpec, isActive, loading, bottomInset, topInset, title, minWidth, minHeight, density, maxWidth,
                    maxHeight, selectedBounds, viewModel, window, insetOffset, containerSize, deviceId, lifecycleOwner, isLandscape,
                    timeoutMillis, timeState, dialogState, isEnabled, colorScheme, isCompact, remoteState, isExpanded, onRefresh,
                    onBack, textStyle, isTablet, visibleButtons, reserveMagicBar, fittedFrame, magicBarHeightPx, magicBarHeight,
                    magicState, bottomPanelVisible, uiMode, targetSize, errorState, warningState, selectedItem, sentResult, listener,
                    bottomOffset, iconSet, progressState, layoutState, retryState, mediaProfile, mediaSession, pagerState, scale,
                    offset, volume, listState, playbackState, focusedIndex, shape, audioState, inputState, networkState, label,
                    subtitleState).Content(this)
            }

            // The lambda form of offset reads the provider during placement, so changes in the
            // bottom offset move the panels without recomposing them.
            val panelOffset = remember(bottomOffset) { OffsetLambda(bottomOffset, 0) } as Density.() -> IntOffset
            // The panel column is a child of the outer column.
            Column(Modifier.offset(panelOffset), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (reserveMagicBar) {
                    val barModifier = Modifier.height(magicBarHeight.dp)
                    // Rebuilt when panel visibility changes, so clicks see the current bottom
                    // panel state.
                    val onButtonClick = remember(viewModel, magicState, bottomPanelVisible) {
                        MagicButtonClickLambda(viewModel, bottomPanelVisible, magicState, 0)
                    } as Function1<*, *>
                    RemoteControllerComposables.MagicButtonBar(visibleButtons, barModifier, onButtonClick)
                }

                // Only the third panel kind draws anything; an ordinal outside 0..3 throws.
                val panelOrdinal = RemoteControllerComposables.currentPanel(uiMode).ordinal
                when (panelOrdinal) {
                    0, 1, 3 -> {}
                    2 -> {
                        val shortcutKeys: List<*> = remoteState.keyboard.shortcutKeys
                        // The repeat interval and parsed label configure the key panel; the panel
                        // is bounded by panelHeight and maxPanelHeight computed above.
                        val repeatInterval = remoteState.keyRepeatIntervalMillis
                        val parsedLabel = ShortcutParser.parse(label)
                        val onToggleControls = remember { StateUpdateLambda(4, showControls) } as Function1<*, *>
                        // Rebuilt when the mode holder or the listener changes; the expanded state
                        // is passed as a holder and read when invoked.
                        val onClosePanel = remember(uiMode, listener) {
                            PanelCloseLambda(listener, uiMode, expandedState, 0)
                        } as Function0<*>
                        val onPanelState = remember(uiMode) { PanelStateLambda(subtitleState, uiMode, 1) } as Function0<*>
                        // Panel height changes are written to sizeHolder, which feeds the bottom
                        // offset provider and the layout sync keys.
                        val onPanelHeightChange = remember { IntStateSetter(6, sizeHolder) } as Function1<*, *>
                        RemoteControllerComposables.ShortcutKeyPanel(shortcutKeys, viewModel, panelHeight, isActive, actions, repeatInterval, maxPanelHeight, parsedLabel, label, onToggleControls, onClosePanel, onPanelState, onPanelHeightChange)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }

        // The open action depends on the selected device, the active flag and fullscreen.
        val openDeviceMenu = DeviceActions.rememberOpenAction(viewModel, remoteState.selectedDeviceId(), isActive, RemoteControllerComposables.isFullscreen(focusedIndex))
        val fullscreenKey: Boolean = RemoteControllerComposables.isFullscreen(focusedIndex)
        val viewModelEffect = remember(viewModel) { ViewModelStateEffect(viewModel, focusedIndex, null, 0) }
        // Restarts each time fullscreen toggles; the block itself is kept for as long as the view
        // model instance stays the same.
        LaunchedEffect(fullscreenKey, viewModelEffect as suspend CoroutineScope.() -> Unit)

        // Device items restart as an empty list whenever the device id changes; the active device
        // effect fills them and the toolbar reads them.
        val deviceItems: State<*> = remember(deviceId) { mutableStateOf(noButtons) }
        val fullscreenEffectKey: Boolean = RemoteControllerComposables.isFullscreen(focusedIndex)
        val activeEffectKey: Boolean = isActive
        val activeEffect = remember(deviceItems, isActive, viewModel) {
            ActiveDeviceEffect(isActive, viewModel, deviceItems, focusedIndex, null)
        }
        // Restarts when fullscreen, the active flag or the device id changes.
        LaunchedEffect(fullscreenEffectKey, activeEffectKey, deviceId, activeEffect as suspend CoroutineScope.() -> Unit)

        val fullscreen = RemoteControllerComposables.isFullscreen(focusedIndex)
        val defaultDeviceName: ResourceText = ControllerTexts.defaultDeviceName
        // A linear search gives the first device whose id equals the selected id, or null when
        // none match or the list is empty.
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
        val deviceName = deviceNameText.asString(0)
        val items = deviceItems.value as List<*>
        val showHints = remoteState.keyboard.showHints
        val adaptiveLabel: ResourceText = QualityModes.adaptiveLabel
        val profile: RemoteMediaProfile? = pageSpec.profile
        // The profile's resolution cap applies only when the device's quality mode is not
        // "adaptive" and a profile exists; otherwise the default from the stream settings is used.
        val resolutionLimit: Int? = if (QualityModes.modeFor(remoteState.selectedDeviceId(), qualityModes) != "adaptive" && profile != null) profile.maxResolution else null
        val maxResolution = resolutionLimit ?: StreamSettings.defaultMaxResolution(remoteState)
        val canEdit = isActive && !remoteState.isReadOnly
        val readOnly = remoteState.isReadOnly
        val statusText = remoteState.statusText
        val connection = remoteState.connectionState
        // Toolbar controls are disabled while isPlaying holds true or the remote state reports
        // busy.
        val controlsEnabled = !(isPlaying.value as Boolean) && !remoteState.isBusy()

        // Each view model function reference below is remembered and rebuilt only when the view
        // model instance changes.
        val onPlaybackToggle = remember(viewModel) { ViewModelFunctionReference(13, viewModel) } as KFunction<*>
        val onVolumeChange = remember(viewModel) { ViewModelFunctionReference(0, viewModel) } as KFunction<*>
        val qualityMode = QualityModes.modeFor(remoteState.selectedDeviceId(), qualityModes)
        val resolution = StreamSettings.resolution(remoteState)
        val supportsHdr = StreamSettings.supportsHdr(remoteState)
        val gestureSettings = remoteState.gestureSettings
        val onResolutionChange = remember(viewModel) { ViewModelFunctionReference(1, viewModel) } as KFunction<*>
        val onHdrChange = remember(viewModel) { ViewModelFunctionReference(2, viewModel) } as KFunction<*>
        val onGestureSettingsChange = remember(viewModel) { ViewModelFunctionReference(3, viewModel) } as KFunction<*>
        val subtitleText = remoteState.subtitleText
        val onSubtitleChange = remember(viewModel) { ViewModelFunctionReference(4, viewModel) } as KFunction<*>
        val frameRateLimit: Int? = remoteState.frameRateLimit
        val onFrameRateChange = remember(viewModel) { ViewModelFunctionReference(5, viewModel) } as KFunction<*>
        val audioEnabled = remoteState.audioEnabled
        val audioMode = remoteState.audioMode
        val onAudioModeChange = remember(viewModel) { ViewModelFunctionReference(6, viewModel) } as KFunction<*>
        val clipboardSync = remoteState.clipboardSync
        val onClipboardSyncChange = remember(viewModel) { ViewModelFunctionReference(7, viewModel) } as KFunction<*>
        val showStats = remoteState.showStats
        val codec = remoteState.codec
        val onCodecChange = remember(viewModel) { ViewModelFunctionReference(8, viewModel) } as KFunction<*>
        val displayLayout = remoteState.displayLayout
        val onDisplayLayoutChange = remember(viewModel) { ViewModelFunctionReference(9, viewModel) } as KFunction<*>
        val lowLatency = remoteState.lowLatency
        val onLowLatencyChange = remember(viewModel) { ViewModelFunctionReference(10, viewModel) } as KFunction<*>
        val streamStatus = networkState.value as StreamStatus
        val onStatusAction = remember(viewModel) { ViewModelFunctionReference(11, viewModel) } as KFunction<*>
        val onReconnect = remember(viewModel) { PanelFunctionReference(2, viewModel) } as KFunction<*>

        // Device settings are offered only when a close callback exists and the device supports them.
        var settingsDeviceId = remoteState.selectedDeviceId()
        // A missing device id, a missing close callback or a device without settings each turn the
        // action off.
        if (settingsDeviceId == null || onClose == null || !viewModel.hasDeviceSettings(settingsDeviceId)) {
            settingsDeviceId = null
        }
        val openDeviceSettings: Function0<*>? = if (settingsDeviceId == null) {
            null
        } else {
            // Keyed on the settings device id among others, so selecting another device rebuilds
            // it; focusedIndex goes in as a holder and is read when invoked.
            remember(isPlaying, remoteState, onSelect, onRefresh, viewModel, onClose, settingsDeviceId) {
                DeviceSettingsAction(remoteState, onSelect, onRefresh, viewModel, onClose, settingsDeviceId, isPlaying, focusedIndex)
            } as Function0<*>
        }

        // Rebuilt when the mode holder or listener changes, reading focus and expanded state
        // through their holders.
        val onPanelAction = remember(uiMode, listener) {
            PanelActionLambda(listener, focusedIndex, uiMode, expandedState, 3)
        } as Function0<*>
        val onScreenAction = remember(isPlaying, remoteState, onSelect, onRefresh, viewModel) {
            ScreenActionLambda(remoteState, onSelect, onRefresh, viewModel, isPlaying, focusedIndex, 0)
        } as Function0<*>
        // Remembered once, since it only acts through the focusedIndex holder.
        val onToggleFullscreen = remember { StateToggleLambda(6, focusedIndex) } as Function0<*>
        val onEvent = remember(viewModel) { ViewModelEventLambda(viewModel, 1, focusedIndex) } as Function2<*, *, *>
        // The toolbar takes its arguments by position, so their order must match its parameter
        // list exactly; the function references are cast to the arity each slot expects.
        ControllerToolbar.Toolbar(fullscreen, deviceName, title, isActive, showHints, maxResolution, canEdit, readOnly, statusText,
            connection, audioEnabled, audioMode, onAudioModeChange as Function1<*, *>, openDeviceMenu, clipboardSync,
            onClipboardSyncChange as Function1<*, *>, showStats, codec, onCodecChange as Function1<*, *>, displayLayout,
            onDisplayLayoutChange as Function1<*, *>, lowLatency, onLowLatencyChange as Function1<*, *>, streamStatus,
            controlsEnabled, onPlaybackToggle as Function1<*, *>, onVolumeChange as Function1<*, *>,
            onFrameRateChange as Function1<*, *>, qualityMode, subtitleText, onSubtitleChange as Function1<*, *>,
            frameRateLimit, resolution, supportsHdr, gestureSettings, onResolutionChange as Function1<*, *>,
            onHdrChange as Function1<*, *>, onGestureSettingsChange as Function1<*, *>, onPanelAction,
            onStatusAction as Function1<*, *>, onReconnect as Function0<*>, onScreenAction, onToggleFullscreen, null,
            openDeviceSettings, items, onEvent)
    }
}
