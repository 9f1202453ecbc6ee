/*
 * Dispatches a single-argument callback to one of many controller actions, chosen by the caseIndex
 * fixed at construction. Each instance is a function reference bound to a receiver. The receiver
 * is usually the controller view model, but it is a SessionController for cases 19 and 20 and a
 * PickerViewModel for case 26. invoke casts the argument to the type its case expects and reads
 * the receiver's current state. It then updates that state directly, persists a preference, sends
 * a message on a session channel, or launches work on a coroutine scope. Setting cases return
 * Unit, the two key cases return a Boolean, and the suspend cases return whatever the started call
 * yields.
 */
package app.remote.ui

import androidx.lifecycle.viewModelScope
import app.account.RemoteConnectionRecordView
import app.commerce.MobilePurchaseIntent
import app.remote.ui.CustomLabelLambda
import app.media.MediaLimits
import app.picker.PickerStage
import app.picker.PickerViewModel
import app.session.RemoteSessionEvent
import app.session.SessionController
import app.session.VideoDecoder
import app.session.VideoDecoderInfo
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reflection metadata is passed unchanged to FunctionReferenceImpl and is not consulted by invoke;
 * only caseIndex decides the behaviour.
 */
class ControllerViewModelActions(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseIndex: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * Arity is always 1 and flags 0. Name and signature come from the companion lookups, so an
     * index outside 1 to 13 is described as setPreferredFps; that matches only case 0.
     */
    constructor(caseIndex: Int, receiver: Any?) : this(
        1,
        receiver,
        ControllerViewModel::class.java,
        referenceName(caseIndex),
        referenceSignature(caseIndex),
        0,
        caseIndex
    )

    /**
     * Index 27 is described as purchaseMobileProduct, and every other index as sendRemotePcKeys
     * returning a Boolean. For example, index 15 gets the sendRemotePcKeys name, which matches the
     * key-sending branch.
     */
    constructor(model: ControllerViewModel, caseIndex: Int) : this(
        1,
        model,
        ControllerViewModel::class.java,
        if (caseIndex == 27) "purchaseMobileProduct" else "sendRemotePcKeys",
        if (caseIndex == 27) {
            "purchaseMobileProduct(Lcom/obdavan/remote/controller/commerce/MobilePurchaseIntent;)V"
        } else {
            "sendRemotePcKeys\$app_cnRelease(Ljava/util/List;)Z"
        },
        0,
        caseIndex
    )

    /**
     * Arguments are cast without checks, so an argument of the wrong type throws
     * ClassCastException instead of being ignored. Each branch either returns from invoke
     * explicitly or yields its value directly.
     */
    override fun invoke(o: Any?): Any? {
        return when (caseIndex) {
        0 -> {
            (boundReceiver as ControllerViewModel).setPreferredFps((o as Number).toInt())
            return Unit
        }

        1 -> {
            val resolution = o as String
            val viewModel = boundReceiver as ControllerViewModel
            val resolutions = viewModel.uiState.value.remoteMediaChoices?.resolutions
            // The resolution is applied only when the current choices list it and mark it enabled;
            // a null choice list, an unknown value or a disabled entry makes the call do nothing.
            // It always selects the custom tier.
            if (resolutions != null && resolutions.any { it.value == resolution && it.enabled }) {
                viewModel.selectMediaTier("custom", resolution, CustomLabelLambda(8))
            }
            return Unit
        }

        2 -> {
            val bitrate = (o as Number).toInt()
            val viewModel = boundReceiver as ControllerViewModel
            val bitrates = viewModel.uiState.value.remoteMediaChoices?.bitrates
            // The requested bitrate must equal one of the offered values after Int conversion.
            // With 8000 offered, a request of 8000 is applied and a request of 7999 is ignored.
            if (bitrates != null && bitrates.any { (it.value as Number).toInt() == bitrate }) {
                viewModel.updateMediaSettings(TransitionLambda(bitrate, 0))
            }
            return Unit
        }

        3 -> {
            val fitScreen = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel

            val base = viewModel.uiState.value.remoteMediaChoices?.fitScreen

            // Only the presence of a fitScreen choice is checked, not its value; the requested
            // flag then goes into the settings update.
            if (base != null) {
                viewModel.updateMediaSettings(FitScreenTransitionLambda(fitScreen, 0))
            }
            return Unit
        }

        4 -> {
            val tier = o as String
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            val stream = viewModel.streamConnection
            // Two paths. With an active PC profile, the tier must be an enabled entry in the
            // current choices and is applied with a recomputed resolution. Without one, the tier
            // must be in VideoTiers.supported and is routed through the live stream.
            if (viewModel.activePcProfile() != null) {
                val tiers = uiState.value.remoteMediaChoices?.tiers
                if (tiers != null && tiers.any { it.value == tier && it.enabled }) {
                    val pcProfile = viewModel.activePcProfile()
                    if (pcProfile != null) {
                        // The resolution is chosen from the available choices, the default, the
                        // one saved for this profile and the display's native resolution, so a
                        // tier change also sets the resolution.
                        viewModel.selectMediaTier(
                            tier,
                            MediaSettings.recommendedResolution(
                                viewModel.resolutionChoices(),
                                viewModel.defaultResolution(),
                                viewModel.savedMediaSelection(pcProfile).resolution,
                                pcProfile.display.nativeResolution
                            ),
                            CustomLabelLambda(8)
                        )
                    }
                }
            } else if (VideoTiers.supported.contains(tier)) {
                val capabilities = viewModel.mediaCapabilities()
                // With known device capabilities, any tier other than adaptive that MediaLimits
                // reports as unsupported is dropped silently. With null capabilities, nothing is
                // filtered here.
                if (capabilities != null && tier != "adaptive" && !MediaLimits.supportsTier(capabilities, tier)) {
                    return Unit
                }
                val pcId = uiState.value.currentPcId
                if (pcId != null) {
                    // Only a connected stream that is actively streaming gets a live profile
                    // change; otherwise the tier is just saved for the current PC. A streaming
                    // connection with no session key does nothing at all.
                    if (stream.isConnected() && stream.streamState.value.streaming) {
                        val sessionKey = stream.sessionKey()
                        if (sessionKey != null) {
                            val constrained = stream.isConstrained()
                            val activeProfile = stream.streamState.value.mediaProfile
                            // The base bitrate is the live profile's bitrate. The default
                            // profile's bitrate is used instead when no profile is active or the
                            // currently selected tier is adaptive.
                            val bitrate = if (activeProfile != null && viewModel.selectedVideoTier() != "adaptive") {
                                activeProfile.bitrate
                            } else {
                                viewModel.defaultMediaProfile().bitrate
                            }
                            val upgradeSessionKey = viewModel.qualitySessionKey
                            // Upgrade and adaptive state count only when the stored key is the
                            // very same object as the current session key (reference equality), so
                            // a key kept from another session does not match.
                            val upgraded = upgradeSessionKey === sessionKey && viewModel.qualityUpgradeGranted
                            val adaptiveSession = viewModel.adaptiveSessionKey === sessionKey
                            // A constrained stream is treated as unconstrained once an upgrade is
                            // granted for this session; the quality boost likewise needs the
                            // matching session key.
                            val profile = VideoTiers.profileFor(
                                tier,
                                bitrate,
                                constrained && !upgraded,
                                upgradeSessionKey === sessionKey && viewModel.qualityBoostEnabled,
                                adaptiveSession
                            )
                            // The tier's profile is limited to the device capabilities; the
                            // resulting pair holds resolution first and bitrate second.
                            val clamped = MediaLimits.clamp(
                                profile.resolution,
                                profile.bitrate,
                                viewModel.mediaCapabilities()
                            )
                            val targetProfile = RemoteMediaProfile(clamped.first, clamped.second)
                            val state = uiState.value
                            // Notices are chosen in this order: the 4K upgrade message for an
                            // upgraded session on tier 4k, then the adaptive-session message, else
                            // a generic message. The generic message is built from the tier, the
                            // constraint and whether the cached decoder is hardware accelerated;
                            // that flag is false when no decoder is cached.
                            val message = if (upgraded && tier == "4k") {
                                VideoTiers.fourKUpgradeMessage
                            } else if (adaptiveSession && tier == "adaptive") {
                                VideoTiers.adaptiveSessionMessage
                            } else {
                                val decoder = VideoDecoderInfo.cache.value as VideoDecoder?
                                VideoTiers.messageFor(
                                    tier,
                                    constrained,
                                    decoder != null && decoder.hardwareAccelerated,
                                    false
                                )
                            }
                            uiState.value = state.copy(remoteVideoTierNotice = message)
                            // A new profile is applied only when it differs from the live one.
                            // When they are equal, only the tier is saved, so applyMediaProfile is
                            // not called again.
                            if (stream.streamState.value.mediaProfile != targetProfile) {
                                viewModel.applyMediaProfile(targetProfile, true, videoTier = tier)
                            } else {
                                viewModel.saveVideoTier(pcId, tier)
                            }
                        }
                    } else {
                        viewModel.saveVideoTier(pcId, tier)
                    }
                }
            }
            return Unit
        }

        5 -> {
            val visible = o as Boolean
            (boundReceiver as ControllerViewModel).setAutoShowRemoteKeyboard(visible)
            return Unit
        }

        6 -> {
            val enabled = o as Boolean
            (boundReceiver as ControllerViewModel).setRemoteSoundEnabled(enabled)
            return Unit
        }

        7 -> {
            val enabled = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            // commit() writes synchronously and returns false when the write fails. That false
            // result is turned into an exception, so write failures and thrown errors share one
            // failure path.
            val result = runCatching {
                if (!viewModel.preferenceStore.sharedPreferences.edit()
                        .putBoolean("network-status-enabled-v1", enabled).commit()
                ) {
                    throw IllegalStateException("Unable to persist network status preference")
                }
            }
            if (result.isFailure) {
                // On failure, the setting shown in the UI stays unchanged and only a save error is
                // posted.
                uiState.value = uiState.value.copy(settingsSaveError = UiText(2131690965))
            } else {
                uiState.value = uiState.value.copy(networkStatusEnabled = enabled)
                // The network status refresh runs only after the new flag is in uiState.
                viewModel.refreshNetworkStatus()
            }
            return Unit
        }

        8 -> {
            val shown = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            val result = runCatching {
                if (!viewModel.preferenceStore.sharedPreferences.edit()
                        .putBoolean("remote-cursor-shown-v1", shown).commit()
                ) {
                    throw IllegalStateException("Unable to persist cursor preference")
                }
            }
            if (result.isFailure) {
                uiState.value = uiState.value.copy(settingsSaveError = UiText(2131690965))
            } else {
                // The cursor flag reaches the remote only when a session exists, sent
                // asynchronously on the channel's own scope. With no session, only local state
                // changes.
                uiState.value = uiState.value.copy(remoteCursorShown = shown)
                val session = viewModel.remoteSession
                if (session != null) {
                    val channel = session.controlChannel()
                    channel.scope.launch { channel.sendCursorShown(shown) }
                }
            }
            return Unit
        }

        9 -> {
            val privacyScreen = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel
            // The request is ignored when the privacy screen is unavailable. Otherwise the stored
            // request is updated before isPrivacyScreenActive is read. Two separate launches then
            // send the active state and the raw request, so their order of delivery is not fixed
            // by this code.
            if (viewModel.uiState.value.remotePrivacyScreen.available) {
                viewModel.privacyScreenRequest = privacyScreen
                val session = viewModel.remoteSession
                if (session != null) {
                    val channel = session.controlChannel()
                    val active = viewModel.isPrivacyScreenActive()
                    channel.scope.launch { channel.sendPrivacyActive(active) }
                }
                val nextSession = viewModel.remoteSession
                if (nextSession != null) {
                    val channel = nextSession.controlChannel()
                    channel.scope.launch { channel.sendPrivacyScreen(privacyScreen) }
                }
            }
            return Unit
        }

        10 -> {
            val enabled = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            val result = runCatching {
                if (!viewModel.preferenceStore.sharedPreferences.edit()
                        .putBoolean("lag-hint-enabled-v1", enabled).commit()
                ) {
                    throw IllegalStateException("Unable to persist lag hint preference")
                }
            }
            // Same persist-then-update pattern as cases 7 and 8: on a failed write, neither the
            // flag nor the hint fields change.
            if (result.isFailure) {
                uiState.value = uiState.value.copy(settingsSaveError = UiText(2131690965))
            } else {
                // Disabling the hint also clears what it currently shows.
                uiState.value = uiState.value.copy(
                    lagHintEnabled = enabled,
                    lagHint = if (enabled) uiState.value.lagHint else null,
                    lagHintDetail = if (enabled) uiState.value.lagHintDetail else null
                )
            }
            return Unit
        }

        11 -> {
            val action = o as String
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            val target = viewModel.currentPowerTarget()
            // A power action starts only when there is a target, the remote currently offers the
            // action, and the phase is idle, done or error. A request made while another is
            // authorizing or preparing is dropped.
            if (target != null) {
                val powerState = uiState.value.remotePower
                if (powerState.availableActions.contains(action) &&
                    setOf("idle", "done", "error").contains(powerState.phase)
                ) {
                    // A fresh operation id tags this request. The pending request is replaced and
                    // any previous outcome is cleared.
                    val operationId = UUID.randomUUID().toString()
                    viewModel.pendingPowerRequest = Triple(target, action, operationId)
                    viewModel.pendingPowerOutcome = null
                    val authorizedActions = uiState.value.authorizedPowerActions
                    // An action that is not yet authorized stops in the authorize phase without
                    // running. An authorized action moves to preparing, clears any notice and runs
                    // on viewModelScope with the power state captured before this update.
                    if (!authorizedActions.contains(RemotePowerActions.authorizationKey(action))) {
                        uiState.value = uiState.value.copy(
                            remotePower = powerState.copy(
                                phase = "authorize",
                                action = action,
                                pcId = target.hostId
                            )
                        )
                    } else {
                        uiState.value = uiState.value.copy(
                            remotePower = powerState.copy(
                                phase = "preparing",
                                action = action,
                                pcId = target.hostId,
                                notice = null
                            )
                        )
                        viewModel.viewModelScope.launch {
                            viewModel.runRemotePower(operationId, target, powerState, action)
                        }
                    }
                }
            }
            return Unit
        }

        12 -> {
            @Suppress("UNCHECKED_CAST")
            val continuation = o as Continuation<Any?>
            val viewModel = boundReceiver as ControllerViewModel
            // Runs the suspend call on the caller's continuation.
            val call: suspend () -> Any? = { viewModel.remoteApplications() }
            // The result is COROUTINE_SUSPENDED if remoteApplications suspends, otherwise its
            // value directly; the caller's continuation is resumed later in the suspended case.
            return call.startCoroutineUninterceptedOrReturn(continuation)
        }

        13 -> {
            val mode = o as String
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            // Only touch and pointer modes are accepted, and only when a PC is active; any other
            // string is ignored.
            if (setOf("touch", "pointer").contains(mode)) {
                val pcId = viewModel.activePcId()
                if (pcId != null) {
                    // This hook runs before the stored mode map is changed.
                    viewModel.beforeOperationModeChange()
                    val modes = uiState.value.preferences.networkGestureModes.toMutableMap()
                    // Keeps at most 512 remembered modes, dropping the oldest entry.
                    if (!modes.containsKey(pcId) && modes.size >= 512) {
                        // toMutableMap yields an insertion-ordered LinkedHashMap, so the first key
                        // is the oldest. With 512 entries and a new PC, one entry is evicted and
                        // the count stays at 512; a PC already present is overwritten without
                        // eviction.
                        modes.remove(modes.keys.first())
                    }
                    modes[pcId] = mode
                    viewModel.updatePreferences(
                        uiState.value.preferences.copy(networkGestureModes = modes),
                        PreferenceSection.OPERATION_MODE
                    )
                }
            }
            return Unit
        }

        14 -> {
            @Suppress("UNCHECKED_CAST")
            val shortcuts = o as List<Nothing>
            val viewModel = boundReceiver as ControllerViewModel
            val uiState = viewModel.uiState
            // Validation signals rejection by throwing. The copy is stored only if it passes
            // validation. uiState then adopts the stored result rather than the local copy, and a
            // null store result also returns false.
            val preferences = uiState.value.preferences.copy(keyShortcuts = shortcuts)
            val validation = runCatching { ControllerPreferencesValidator.validate(preferences) }
            val stored = if (validation.isSuccess) viewModel.storePreferences(preferences) else null
            if (stored != null) {
                uiState.value = uiState.value.copy(preferences = stored)
                return true
            }
            return false
        }

        15 -> {
            @Suppress("UNCHECKED_CAST")
            val keys = o as List<RemotePcKey>
            val viewModel = boundReceiver as ControllerViewModel
            val stream = viewModel.streamConnection
            // An empty list counts as success without checking any connection.
            if (keys.isEmpty()) {
                return true
            }
            // A single unsupported key rejects the whole batch before anything is sent.
            if (!keys.all { RemotePcKeys.supportedKeys.contains(it.key) }) {
                return false
            }
            // Sending needs either a connected stream or an open control channel; otherwise the
            // batch fails with false. A null session key is still passed along in each event.
            val pcId = if (stream.isConnected() || viewModel.isControlChannelOpen()) {
                viewModel.connectedPcId()
            } else {
                null
            }
            if (pcId == null) {
                return false
            }
            val sessionKey = stream.sessionKey()
            // trySend does not suspend, and all stops at the first failed send. Keys after a
            // failure are not attempted, and keys already queued stay sent. For example, three
            // keys with the second failing queue one event and return false.
            val sent = keys.all {
                val event = PcKey(
                    it.key,
                    if (it.pressed) "down" else "up",
                    it.code,
                    pcId,
                    sessionKey
                )
                !viewModel.keyEvents.trySend(event).isFailure
            }
            // onKeySendFailed runs at most once per batch.
            if (!sent) {
                viewModel.onKeySendFailed()
            }
            return sent
        }

        // Cases 16, 17 and 21 return the resolver's value directly instead of Unit.
        16 -> (boundReceiver as ControllerViewModel).resolvePcName(o as String)

        17 -> (boundReceiver as ControllerViewModel).resolvePcState(o as String)

        18 -> {
            @Suppress("UNCHECKED_CAST")
            val continuation = o as Continuation<Any?>
            val viewModel = boundReceiver as ControllerViewModel
            // Runs the suspend call on the caller's continuation.
            val call: suspend () -> Any? = { viewModel.refreshAccount() }
            return call.startCoroutineUninterceptedOrReturn(continuation)
        }

        19 -> {
            // Cases 19 and 20 are bound to a SessionController and forward the event unchanged.
            val event = o as RemoteSessionEvent
            (boundReceiver as SessionController).handle(event)
            return Unit
        }

        20 -> {
            val event = o as RemoteSessionEvent
            (boundReceiver as SessionController).handle(event)
            return Unit
        }

        21 -> (boundReceiver as ControllerViewModel).resolvePcName(o as String)

        22 -> {
            val deviceId = o as String
            val viewModel = boundReceiver as ControllerViewModel
            // Confirm (case 22) and revoke (case 23) run only in signed-in mode, asynchronously on
            // viewModelScope; otherwise the request is dropped.
            if (viewModel.uiState.value.accountMode == "signed-in") {
                viewModel.viewModelScope.launch {
                    viewModel.confirmLoginDevice(deviceId)
                }
            }
            return Unit
        }

        23 -> {
            val deviceId = o as String
            val viewModel = boundReceiver as ControllerViewModel
            if (viewModel.uiState.value.accountMode == "signed-in") {
                viewModel.viewModelScope.launch {
                    viewModel.revokeLoginDevice(deviceId)
                }
            }
            return Unit
        }

        24 -> {
            val noticeId = (o as Number).toLong()
            val controller = (boundReceiver as ControllerViewModel).deviceLoginController()
            // The notice is cleared only if it is still the one the caller saw. Dismissing id 5
            // after notice 6 has arrived leaves notice 6 in place.
            if (controller.readState().noticeId == noticeId) {
                val writeState = controller.writeState
                val current = controller.readState()
                writeState(current.copy(notice = null))
            }
            return Unit
        }

        25 -> {
            val deviceId = o as String
            val viewModel = boundReceiver as ControllerViewModel
            val state = viewModel.uiState.value
            if (state.accountMode == "signed-in") {
                val page = state.loginDevices.list
                if (page != null) {
                    // The device must appear in the loaded page and must not be the current
                    // device. A missing page, an unknown id or the current device is ignored.
                    val matched = page.devices.firstOrNull {
                        it.deviceId == deviceId && !it.current
                    }
                    if (matched != null) {
                        viewModel.deviceLoginController().open(
                            LoginDeviceTarget(
                                matched.deviceId,
                                matched.displayName,
                                matched.kind,
                                false
                            )
                        )
                    }
                }
            }
            return Unit
        }

        26 -> {
            val option = o as String
            val picker = boundReceiver as PickerViewModel
            val state = picker.state
            val value = state.value
            // A selection is accepted only while the stage is AVAILABLE, the option is offered and
            // no job is running. It then moves to CONFIRM and clears any error.
            if (value.stage == PickerStage.AVAILABLE && value.options.contains(option) && picker.activeJob == null) {
                state.value = value.copy(stage = PickerStage.CONFIRM, selected = option, error = null)
            }
            return Unit
        }

        27 -> {
            val intent = o as MobilePurchaseIntent
            (boundReceiver as ControllerViewModel).launchPurchase(false, intent)
            return Unit
        }

        28 -> {
            val record = o as RemoteConnectionRecordView
            val controller = (boundReceiver as ControllerViewModel).connectionHistoryController()
            val writeState = controller.writeState
            val current = controller.readState()
            // Only the selected record changes; the rest of the history state is copied as it is.
            writeState(current.copy(selectedRecord = record))
            return Unit
        }

        else -> {
            // Every index not handled above, including negative values and values past 28, lands
            // here and treats the argument as a Boolean for the magic-button keyboard setting.
            val enabled = o as Boolean
            val viewModel = boundReceiver as ControllerViewModel
            viewModel.updateMagicButton(
                viewModel.uiState.value.magicPreferences.copy(magicButtonsWithKeyboard = enabled),
                true
            )
            return Unit
        }
    }
    }

    /**
     * Lookup tables used by the caseIndex-only constructor; only indices 1 to 13 have their own
     * entries.
     */
    private companion object {
        /**
         * Any index without an entry falls back to the setPreferredFps name.
         */
        fun referenceName(caseIndex: Int): String = when (caseIndex) {
            1 -> "setMediaCustomResolution"
            2 -> "setMediaCustomBitrate"
            3 -> "setMediaFitScreen"
            4 -> "setVideoTier"
            5 -> "setAutoShowRemoteKeyboard"
            6 -> "setRemoteSoundEnabled"
            7 -> "setNetworkStatusEnabled"
            8 -> "setRemoteCursorShown"
            9 -> "setSessionPrivacyScreen"
            10 -> "setLagHintEnabled"
            11 -> "prepareRemotePower"
            12 -> "remoteApplications"
            13 -> "setRemoteOperationMode"
            else -> "setPreferredFps"
        }

        /**
         * Signatures use JVM descriptor notation and must stay in step with referenceName for the
         * same index.
         */
        fun referenceSignature(caseIndex: Int): String = when (caseIndex) {
            1 -> "setMediaCustomResolution(Ljava/lang/String;)V"
            2 -> "setMediaCustomBitrate(I)V"
            3 -> "setMediaFitScreen(Z)V"
            4 -> "setVideoTier(Ljava/lang/String;)V"
            5 -> "setAutoShowRemoteKeyboard(Z)V"
            6 -> "setRemoteSoundEnabled(Z)V"
            7 -> "setNetworkStatusEnabled(Z)V"
            8 -> "setRemoteCursorShown(Z)V"
            9 -> "setSessionPrivacyScreen(Z)V"
            10 -> "setLagHintEnabled(Z)V"
            11 -> "prepareRemotePower\$app_cnRelease(Ljava/lang/String;)V"
            12 -> "remoteApplications\$app_cnRelease(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;"
            13 -> "setRemoteOperationMode(Ljava/lang/String;)V"
            else -> "setPreferredFps(I)V"
        }
    }
}
