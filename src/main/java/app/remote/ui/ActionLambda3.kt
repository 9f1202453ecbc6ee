/*
 * Packs many small callbacks into one class that implements a one-argument function and picks its
 * behaviour by the integer kind. Each branch casts the three stored fields, and often the call
 * argument, to the types it needs, so a kind paired with fields of the wrong types fails with a
 * ClassCastException when invoked. Some branches build list items, preference listeners or surface
 * bindings and return an object made from those pieces. Others update view-model or Compose state
 * and return Unit, and the recent-device branch edits preferences and returns null.
 */
package app.remote.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import devices.RecentDeviceKeys
import domain.SessionPlanStatus
import domain.openUrl
import app.feedback.FeedbackHelper
import feedback.FeedbackTarget
import app.feedback.ProductFeedbackViewModel
import app.feedback.ReadyResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lists.ItemKeySelector
import app.privacy.PrivacyAcknowledgementStore
import rtc.SessionParams
import storage.getOrDefault
import app.terminal.PasteWriter
import app.terminal.TerminalSession
import app.session.SessionValidator

/**
 * Shared one-argument callback; [kind] selects which behaviour [invoke] runs.
 */
class ActionLambda3 : (Any?) -> Any? {
    /**
     * Selects the branch in invoke. The first constructor always sets 6, the third always sets 17
     * (the else branch), and the second takes it from the caller.
     */
    val kind: Int
    val firstArg: Any?
    val secondArg: Any?
    val thirdArg: Any?

    constructor(firstArg: (Any?) -> Any?, secondArg: MutableState<*>, thirdArg: ControllerViewModel) {
        this.kind = 6
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.thirdArg = thirdArg
    }

    /**
     * The parameter order differs from the field order: secondArg comes first and kind comes last.
     */
    constructor(secondArg: Any?, firstArg: Any?, thirdArg: Any?, kind: Int) {
        this.kind = kind
        this.secondArg = secondArg
        this.firstArg = firstArg
        this.thirdArg = thirdArg
    }

    /**
     * keys is not stored. Only the two strings and the set key reach invoke, which reads the
     * RecentDeviceKeys object directly.
     */
    constructor(keys: RecentDeviceKeys, secondArg: String, firstArg: String, thirdArg: Preferences.Key<*>) {
        this.kind = 17
        this.secondArg = secondArg
        this.firstArg = firstArg
        this.thirdArg = thirdArg
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        return when (kind) {
            0 -> {
                val view = secondArg as View
                val callback = firstArg as (Any?) -> Any?
                val secondCallback = thirdArg as (Any?) -> Any?
                ViewEffectDisposer(view, callback, secondCallback, 2)
            }
            1 -> {
                val uiState = secondArg as ControllerUiState
                val model = firstArg as ControllerViewModel
                val dialogState = thirdArg as MutableState<Any?>
                val scope = obj as LazyListScope
                // An empty device list adds a single placeholder item. The keyed device items are
                // added in every case, so a non-empty list shows only the rows.
                if (uiState.hostDirectory.devices.isEmpty()) {
                    scope.item { EmptyHostList() }
                }
                scope.items(uiState.hostDirectory.devices, key = ItemKeySelector(7)) { device ->
                    HostDeviceRow(device, model, dialogState)
                }
                Unit
            }
            2 -> {
                val preferences = secondArg as SharedPreferences
                val context = firstArg as Context
                val state = thirdArg as MutableState<Any?>
                // The listener is registered before the result is built, and the same instance
                // goes into PreferenceListenerDisposer with the preferences.
                val listener = SettingsChangeListener(context, state)
                preferences.registerOnSharedPreferenceChangeListener(listener)
                PreferenceListenerDisposer(preferences, 1, listener)
            }
            3 -> {
                val model = secondArg as ControllerViewModel
                val job = firstArg as Job
                val deviceId = thirdArg as String
                // Compares identity, so the job slot is cleared only when it still holds this
                // exact job. A newer connect job that replaced it stays in place.
                if (model.hostConnectJob === job) {
                    model.hostConnectJob = null
                }
                val hostTarget = model.hostTarget
                // The target device is cleared only if it is still the device this job was started
                // for.
                if (hostTarget.targetHostDeviceId == deviceId) {
                    hostTarget.targetHostDeviceId = null
                }
                Unit
            }
            4 -> {
                val handler = secondArg as DeviceLoginHandler
                val error = firstArg as Throwable
                val lastServerErrorCode = thirdArg as String?
                val uiState = obj as LoginDevicesUiState
                // Only an existing confirm section gets the error. If confirm is null, it stays
                // null.
                val confirm = uiState.confirm?.copy(
                    error = handler.toLoginError(error),
                    canRetry = lastServerErrorCode == null ||
                        lastServerErrorCode == "account-service-unavailable" ||
                        lastServerErrorCode == "network-failed",
                )
                uiState.copy(confirm = confirm)
            }
            5 -> {
                val handler = secondArg as DeviceLoginHandler
                val error = firstArg as Throwable
                val retryAfterSeconds = thirdArg as Int?
                val uiState = obj as LoginDevicesUiState
                val current = uiState.verification
                // With no verification section there is nothing to update, so it stays null.
                val verification = if (current != null) {
                    val loginError = handler.toLoginError(error)
                    current.copy(
                        verifiedUntil = if (retryAfterSeconds != null) {
                            // The product is computed as a Long because of 1000L, so a large retry
                            // count cannot overflow Int. For example, 30 seconds with clock() at
                            // 1_000_000 gives 1_030_000.
                            retryAfterSeconds * 1000L + handler.clock()
                        } else {
                            current.verifiedUntil
                        },
                        isSubmitting = false,
                        error = loginError,
                    )
                } else {
                    null
                }
                uiState.copy(verification = verification)
            }
            6 -> {
                val callback = firstArg as (Any?) -> Any?
                val state = secondArg as MutableState<ControllerUiState>
                val model = thirdArg as ControllerViewModel
                // The callback receives a ControllerLambda only when a session is active and one
                // is actually present. Otherwise it receives null.
                if (state.value.isSessionActive && state.value.activeSession != null) {
                    callback(ControllerLambda(model, 9))
                } else {
                    callback(null)
                }
                CallbackDisposer(1, callback)
            }
            7 -> {
                val model = secondArg as ControllerViewModel
                val context = firstArg as Context
                val dialogVisible = thirdArg as MutableState<Boolean>
                val granted = obj as Boolean
                dialogVisible.value = false
                model.updateNotificationPermission(
                    true,
                    granted && NotificationManagerCompat.from(context).areNotificationsEnabled(),
                )
                Unit
            }
            8 -> {
                var context = secondArg as Context
                val view = firstArg as FrameRenderView
                val rateState = thirdArg as MutableState<Int?>
                // Walk the wrapper chain to find the hosting activity.
                var activity: Activity? = null
                // Walks down baseContext until it reaches an Activity or a context that wraps
                // nothing. When no Activity is found, activity stays null.
                while (true) {
                    if (context is Activity) {
                        activity = context
                        break
                    }
                    if (context !is ContextWrapper) {
                        break
                    }
                    context = context.baseContext
                }
                // API 30 and above read the display from the activity, and older releases use the
                // deprecated defaultDisplay. Any exception here yields a null display instead of
                // failing.
                val display: Display? = runCatching {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity?.display
                    } else {
                        activity?.windowManager?.defaultDisplay
                    }
                }.getOrNull()
                val callback = SurfaceCallbackAdapter(1, rateState)
                // The callback is added before the current surface and window settings are
                // applied, and DisposableBinding receives that same callback, activity and
                // display.
                view.holder.addCallback(callback)
                SessionValidator.applySurface(view.holder.surface, rateState.value)
                SessionValidator.applyWindow(activity?.window, display, rateState.value)
                DisposableBinding(view, callback, activity, display, 0)
            }
            9 -> {
                val model = secondArg as ControllerViewModel
                val pickerVisible = firstArg as MutableState<Boolean>
                val uiState = thirdArg as MutableState<ControllerUiState>
                val deviceId = obj as String
                pickerVisible.value = false
                // The picker is hidden in every case, but a device is selected only when it
                // differs from the current viewer device.
                if (deviceId != uiState.value.viewerDeviceId) {
                    model.selectViewerDevice(deviceId)
                }
                Unit
            }
            10 -> {
                val model = secondArg as ControllerViewModel
                val deviceId = firstArg as String
                val state = thirdArg as MutableState<Any?>
                val done = obj as () -> Any?
                val reset = ResetStateAction3(done, state, 1)
                // A pending session counts only when the pair's first element matches this device.
                // A null pair, another device or a null session falls through to resetting
                // immediately.
                val pending = model.mediaFormat?.takeIf { it.first == deviceId }
                val session = pending?.second
                if (session != null) {
                    // The release runs in the view model's coroutine scope with the reset action
                    // passed in, and invoke returns without calling reset itself.
                    model.viewModelScope.launch {
                        model.releaseTerminal(session, reset)
                    }
                    return Unit
                }
                reset()
                Unit
            }
            11 -> {
                val context = secondArg as Context
                val renderer = firstArg as FrameRenderView
                val sessionParams = thirdArg as SessionParams
                // Clipping is enabled so that the renderer, sized exactly to the session width and
                // height, cannot draw outside the frame.
                val frame: ViewGroup = FrameLayout(context)
                frame.clipChildren = true
                frame.clipToPadding = true
                frame.addView(renderer, FrameLayout.LayoutParams(sessionParams.width, sessionParams.height))
                frame
            }
            12 -> {
                val paywall = secondArg as MembershipPaywall
                val model = firstArg as ControllerViewModel
                val selectedOption = thirdArg as MutableState<Any?>
                val option = obj as MembershipPurchaseOption
                val product = option.product
                // When the paywall already has a selected key and the option carries a product,
                // the session plan is updated. Otherwise only the local selection changes to the
                // option's key.
                if (paywall.selectedKey != null && product != null) {
                    val providerProductId = product.providerProductId
                    val uiState = model.uiState
                    val plan = uiState.value.sessionPlan
                    // Switches to READY only when the plan is purchasable, has no attempt in
                    // flight, has no parked attempts and lists this provider product id. In every
                    // other case nothing changes.
                    if (plan.isPurchasable() && plan.attempt == null && plan.parkedAttempts.isEmpty()) {
                        if (plan.products.any { it.providerProductId == providerProductId }) {
                            uiState.value = uiState.value.copy(
                                sessionPlan = plan.copy(
                                    status = SessionPlanStatus.READY,
                                    selectedProductId = providerProductId,
                                ),
                            )
                        }
                    }
                } else {
                    selectedOption.value = option.key
                }
                Unit
            }
            13 -> {
                val store = secondArg as PrivacyAcknowledgementStore
                val changePreference = firstArg as (Any?) -> Any?
                val dialogVisible = thirdArg as MutableState<Boolean>
                val enabled = obj as Boolean
                val acknowledged = store.hasValidReceipt()
                // Turning the setting on without a valid acknowledgement receipt shows the dialog
                // and does not apply the change. Turning it off, or turning it on with a receipt,
                // applies the change at once.
                if (enabled && !acknowledged) {
                    writeVisible(dialogVisible, true)
                } else {
                    changePreference(enabled)
                }
                Unit
            }
            14 -> {
                val page = secondArg as ScreenPage
                val title = firstArg as String
                val context = thirdArg as Context
                val receiver = obj as SemanticsPropertyReceiver
                val label = RemotePageTexts.titleFor(page, title).labelFor(context)
                receiver.paneTitle = label
                Unit
            }
            15 -> {
                val viewModel = secondArg as ProductFeedbackViewModel
                val opener = firstArg as openUrl
                val submit = thirdArg as (Any?, Any?) -> Any?
                val target = obj as FeedbackTarget
                // Share state is reset before the text is chosen, and then the current state value
                // is captured for the copies below.
                viewModel.resetShareState()
                val state = viewModel.state
                val value = state.value
                val draft = value.draft
                val feedbackState = viewModel.feedbackState
                // An issue uses the stored feedback message. A draft uses the body only when
                // evaluate returns a ReadyResult, and any other result gives null.
                val text: String? = when (target) {
                    FeedbackTarget.GITHUB_ISSUE -> feedbackState.message
                    FeedbackTarget.GITHUB_ISSUE_DRAFT ->
                        (FeedbackHelper.evaluate(draft, feedbackState, opener) as? ReadyResult)?.feedback?.body
                }
                if (text == null) {
                    // Having no text clears the share notice, and the submit call is skipped.
                    state.value = value.copy(shareNotice = null)
                }
                // submit receives the target and text and must return a Boolean. sharedTarget is
                // recorded only on true, and it is copied from the re-read state value.
                if (text != null && submit(target, text) as Boolean) {
                    state.value = state.value.copy(sharedTarget = target)
                }
                Unit
            }
            16 -> {
                val pasteWriter = secondArg as PasteWriter
                val terminalSession = firstArg as TerminalSession
                val textState = thirdArg as MutableState<String>
                val text = obj as String
                // The visible text is updated first, then the draft is replaced with the session's
                // send function passed in for the write.
                textState.value = text
                pasteWriter.replaceDraft(text, terminalSession::send)
                Unit
            }
            else -> {
                val deviceId = secondArg as String
                val keyName = firstArg as String
                val setKey = thirdArg as Preferences.Key<Set<String>>
                val preferences = obj as MutablePreferences
                val countKey = RecentDeviceKeys.countKey
                val lastDeviceKey = RecentDeviceKeys.lastDeviceKey
                var evictedKeyName = ""
                // The same device as last time is not counted again. It is only moved into setKey
                // when it is currently stored under a key with another name.
                if (preferences.getOrDefault(lastDeviceKey, "") == deviceId) {
                    val existingKey = RecentDeviceKeys.findDeviceKey(preferences, deviceId)
                    if (existingKey != null && existingKey.name != keyName) {
                        RecentDeviceKeys.removeDevice(preferences, deviceId)
                        val updated = HashSet(preferences.getOrDefault(setKey, HashSet<String>()))
                        updated.add(deviceId)
                        preferences[setKey] = updated
                    }
                } else {
                    var count = preferences.getOrDefault(countKey, 0L)
                    // Eviction runs only when the add would bring the stored count to exactly 30.
                    // For example, a count of 29 drops one id, sets the count to 28, and the add
                    // below leaves it at 29.
                    if (count + 1L == 30L) {
                        // At the limit: drop the lexicographically smallest id from whichever set holds it.
                        val countBefore = preferences.getOrDefault(countKey, 0L)
                        var oldestSet: Set<String> = HashSet()
                        var oldest: String? = null
                        // Scans every string-set entry in the preferences, not just the device
                        // sets, and remembers the smallest id together with its set and key name.
                        for (entry in preferences.asMap().entries) {
                            if (entry.value is Set<*>) {
                                val value = entry.value as Set<String>
                                for (candidate in value) {
                                    if (oldest != null && oldest <= candidate) {
                                        continue
                                    }
                                    evictedKeyName = entry.key.name
                                    oldest = candidate
                                    oldestSet = value
                                }
                            }
                        }
                        val remaining = HashSet(oldestSet)
                        oldest?.let { remaining.remove(it) }
                        // Rewrites the set the smallest id came from without it. If no set entry
                        // exists, the key with the empty name receives an empty set.
                        preferences[stringSetPreferencesKey(evictedKeyName)] = remaining
                        count = countBefore - 1L
                        preferences[countKey] = count
                    }
                    val updated = HashSet(preferences.getOrDefault(setKey, HashSet<String>()))
                    updated.add(deviceId)
                    preferences[setKey] = updated
                    // Uses the count as read, or the lowered count after eviction, and records
                    // this device as the last one added.
                    preferences[countKey] = count + 1L
                    preferences[lastDeviceKey] = deviceId
                }
                null
            }
        }
    }
}
