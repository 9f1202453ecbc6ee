/*
 * Each TaskRunner acts as a zero-argument callback whose behaviour is fixed by the kind it was
 * built with, and it acts on the two objects it captured. On each call, invoke casts first and
 * second to the types that kind expects. It then does one thing: it forwards a value to a lambda,
 * writes a Compose MutableState or ControllerViewModel.uiState, saves preferences, or launches a
 * request. Most kinds return Unit. Kinds 4, 8 and 10 and the fallback branch return a value.
 */
package app.controller.task

import account.ConnectionRecordView
import account.LoginDeviceView
import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Density
import app.privacy.PrivacyAcknowledgementStore
import app.remote.ui.AppFilter
import app.remote.ui.DiscoveredDeviceUi
import app.remote.ui.EntryPage
import app.remote.ui.LabeledAction
import app.remote.ui.MembershipIntroStore
import app.remote.ui.MembershipPaymentMethod
import app.remote.ui.MembershipPaymentSheet
import app.remote.ui.MembershipPromo
import app.remote.ui.RemoteInputTarget
import app.remote.ui.RemoteMediaOption
import app.remote.ui.RemotePageTexts
import app.remote.ui.ScreenPage
import app.remote.ui.TouchpadListener
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.compliance.FirstLaunchConsentRecord
import com.obdavan.remote.controller.remote.QuickReplyPreset
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.jvm.functions.Function0
import session.SessionController

/**
 * first and second must have the types that kind's branch casts them to, otherwise invoke throws
 * ClassCastException. The same kind can be built with different objects, for example one lambda
 * per list item.
 */
class TaskRunner(val first: Any?, val kind: Int, val second: Any?) : Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any kind other than 1 to 28 reaches the last branch, which creates a WeChat API object
        // from first as a Context and second as the app id string.
        when (kind) {
            // Kinds 1, 16, 19, 20, 23, 24 and 28 are identical: they pass second unchanged to the
            // lambda in first.
            1 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            2 -> {
                val focusOwner = first as FocusManager
                val mutableState = second as MutableState<AppFilter>
                val filter = mutableState.value
                // This toggles the filter. APPS becomes NONE, and any other current value, NONE
                // included, becomes APPS. Focus is cleared after the state changes.
                mutableState.value = if (filter == AppFilter.APPS) AppFilter.NONE else AppFilter.APPS
                focusOwner.clearFocus()
                return Unit
            }
            3 -> {
                val mutableState2 = first as MutableState<List<QuickReplyPreset>>
                val quickReplyPreset = second as QuickReplyPreset
                // Every preset with the same id is removed, not just this instance. If no id
                // matches, an equal new list is still assigned.
                mutableState2.value = mutableState2.value.filterNot { p -> p.id == quickReplyPreset.id }
                return Unit
            }
            // Unlike the other lambda kinds, this returns the lambda's result to the caller.
            4 -> return (first as (Density) -> Any?).invoke(second as Density)
            5 -> {
                (first as (ConnectionRecordView) -> Any?).invoke(second as ConnectionRecordView)
                return Unit
            }
            6 -> {
                val controllerViewModel = first as ControllerViewModel
                val maps = second as Pair<Map<String, String>, Map<String, String>>
                val uiState = controllerViewModel.uiState
                // A single copy-and-assign replaces both maps together, so uiState never holds one
                // new map alongside one old one.
                uiState.value = uiState.value.copy(primaryMap = maps.first, secondaryMap = maps.second)
                return Unit
            }
            7 -> {
                val controllerViewModel2 = first as ControllerViewModel
                val it3 = second as Map<String, String>
                val uiState = controllerViewModel2.uiState
                // Only secondaryMap changes here, and primaryMap keeps its current value.
                uiState.value = uiState.value.copy(secondaryMap = it3)
                return Unit
            }
            8 -> {
                val target = first as RemoteInputTarget
                val viewModel = second as ControllerViewModel
                return target.matches(viewModel.connectionSettings)
            }
            // Kinds 9, 17, 25 and 26 pass one field of second to the lambda instead of second
            // itself.
            9 -> {
                (first as (Any?) -> Unit).invoke((second as LoginDeviceView).deviceId)
                return Unit
            }
            10 -> {
                val firstLaunchConsentStore = first as SessionController
                val mainActivity: Activity = second as MainActivity
                // This stays false unless the acknowledgement succeeds and the consent record is
                // both written and read back intact.
                var recorded = false
                if (PrivacyAcknowledgementStore(mainActivity).acknowledge(true)) {
                    val preferences = firstLaunchConsentStore.preferences
                    // If clock returns a non-Number, this throws. A value of 0 or below skips the
                    // write entirely and counts as not saved.
                    val acceptedAt = (firstLaunchConsentStore.clock.invoke() as Number).toLong()
                    val saved: Boolean
                    if (acceptedAt <= 0L) {
                        saved = false
                    } else {
                        val record = FirstLaunchConsentRecord(acceptedAt, firstLaunchConsentStore.policyVersion, firstLaunchConsentStore.versionCode)
                        // The stored record is this JSON string holding the timestamp,
                        // policyVersion and versionCode.
                        val encoded = SessionController.json.encodeToString(FirstLaunchConsentRecord.serializer(), record)
                        // Any failure while writing or reading back counts as not saved
                        saved = runCatching {
                            val editor = preferences.sharedPreferences.edit()
                            editor.putString("record", encoded)
                            // commit writes synchronously, and the read-back must equal the
                            // encoded string for the save to count.
                            editor.commit() && preferences.sharedPreferences.getString("record", null) == encoded
                        }.getOrDefault(false)
                    }
                    if (saved) {
                        recorded = true
                    }
                }
                if (recorded) {
                    // The activity is rebuilt only after a successful save. A failed save leaves
                    // it as is and returns false.
                    mainActivity.recreate()
                }
                return recorded
            }
            11 -> {
                val entryPage = first as EntryPage
                (second as MutableState<EntryPage>).value = entryPage
                return Unit
            }
            12 -> {
                val viewModel = first as ControllerViewModel
                val device = second as DiscoveredDeviceUi
                viewModel.startRemoteControl(device.deviceId)
                return Unit
            }
            13 -> {
                val device2 = first as DiscoveredDeviceUi
                (second as MutableState<Any?>).value = device2.deviceId
                return Unit
            }
            14 -> {
                val launcher = first as ActivityResultLauncher<String>
                (second as MutableState<Boolean>).value = true
                launcher.launch("android.permission.POST_NOTIFICATIONS")
                return Unit
            }
            15 -> {
                val listener = first as TouchpadListener
                val scope = second as BoxWithConstraintsScope
                val width = scope.constraints.maxWidth
                val height = scope.constraints.maxHeight
                // Both sizes are clamped to at least 1, so maxWidth 0 gives viewWidth 1. Unbounded
                // constraints pass through as Constraints.Infinity.
                listener.viewWidth = if (width < 1) 1 else width
                listener.viewHeight = if (height >= 1) height else 1
                return Unit
            }
            16 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            17 -> {
                (first as (Any?) -> Unit).invoke((second as MembershipPaymentMethod).provider)
                return Unit
            }
            18 -> {
                val membershipPaymentSheetForProvider = first as MembershipPaymentSheet
                val onPurchaseActivityBuilt = second as (Any?) -> Unit
                val purchaseIntent = membershipPaymentSheetForProvider.purchaseIntent
                // When purchaseIntent is null, the callback is not called and nothing else
                // happens.
                if (purchaseIntent != null) {
                    onPurchaseActivityBuilt.invoke(purchaseIntent)
                }
                return Unit
            }
            19 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            20 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            21 -> {
                val p = first as MembershipPromo
                (second as MutableState<MembershipPromo>).value = p
                return Unit
            }
            22 -> {
                val membershipIntroStore = first as MembershipIntroStore
                val mutableState3 = second as MutableState<Boolean>
                // apply writes to disk asynchronously, and the state flips at once without waiting
                // for it.
                membershipIntroStore.preferences.edit().putBoolean("intro_v1_dismissed", true).apply()
                mutableState3.value = true
                return Unit
            }
            23 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            24 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            25 -> {
                (first as (Any?) -> Unit).invoke((second as LabeledAction).action)
                return Unit
            }
            26 -> {
                (first as (Any?) -> Unit).invoke((second as RemoteMediaOption).value)
                return Unit
            }
            27 -> {
                val page = first as ScreenPage
                val mutableState4 = second as MutableState<ScreenPage>
                // If resolvePage returns null, the state keeps showing the previous page.
                val resolvedPage = RemotePageTexts.resolvePage(page)
                if (resolvedPage != null) {
                    mutableState4.value = resolvedPage
                }
                return Unit
            }
            28 -> {
                (first as (Any?) -> Unit).invoke(second)
                return Unit
            }
            else -> return WXAPIFactory.createWXAPI(first as Context, second as String, true)
        }
    }
}
