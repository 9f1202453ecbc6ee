/*
 * Implements several two-argument functions in one class, with kind choosing which body runs. The
 * bodies cover a copy/paste button state machine over MagicButtonState and timestamps, a key taken
 * from discovered devices, and slide offsets for screen and settings-route transitions. Others
 * merge coroutine contexts or pass a boolean through. Kinds without a branch return their first
 * argument. Arguments are cast unchecked, so passing the wrong types for a kind throws
 * ClassCastException.
 */
package app.remote.ui

import app.session.ConnectStage
import app.session.ConnectionFailureState
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.MobileSettingsRoute
import kotlin.coroutines.CoroutineContext

// Several two-argument lambdas share this class; kind selects which body runs.
class DispatchFunction(val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Discards its first argument and keeps only kind.
     */
    constructor(ignored: Int, kind: Int) : this(kind)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            // Kinds 0, 1, 6, 7, 10, 11, 13, 14, 15 were Compose restart lambdas (compiler output) of SessionScreens.Placeholder, AttachmentUiKt.previewContent, LoginDevicesKt.RowDivider, PaymentSheets.ShowProBadge, AccountScreenKt.verticalSpacer, AccountScreenKt.renderDialogs, EditorScreensKt.LoadingIndicator, AppBarComponents.ObserveView, AppBarComponents.DividerSpacer.
            2 -> {
                return 0.0f
            }
            3 -> {
                // Kind 3: a "copied" phase within 12 seconds of startedAt becomes "paste", and
                // anything else becomes "idle", stamped with the given time. Example: with
                // startedAt 1000, time 5000 gives 4000 elapsed, so "paste". Time 14000 gives
                // 13000, so "idle". A time before startedAt gives a negative value, which is also
                // "idle".
                val signals = p1 as MagicButtonState
                val longValue = p2 as Long
                val companion = ControllerViewModel.Companion
                val s: String = if (signals.phase == "copied") {
                    val l = longValue - signals.startedAt
                    if (0L <= l && l < 12000L) {
                        "paste"
                    } else {
                        "idle"
                    }
                } else {
                    "idle"
                }
                return MagicButtonState(phase = s, startedAt = longValue)
            }
            4 -> {
                // Kind 4 sets phase to "typed" and restarts the clock at the given time, keeping
                // other fields through copy.
                val signals = p1 as MagicButtonState
                val longValue = p2 as Long
                val companion = ControllerViewModel.Companion
                return signals.copy(phase = "typed", startedAt = longValue)
            }
            5 -> {
                // Kind 5 resets phase to "idle" but keeps startedAt.
                val signals = p1 as MagicButtonState
                val companion = ControllerViewModel.Companion
                return signals.copy(phase = "idle")
            }
            8 -> {
                // Kind 8 ignores its first argument and returns the device's id.
                val device = p2 as DiscoveredDeviceUi
                return device.deviceId
            }
            9 -> {
                // ROOT ranks 0 and every other screen ranks 1. Going deeper gives +32, equal depth
                // gives 0 and returning to root gives -32. Example: ROOT to another screen gives
                // i2 1 > i1 0, so 32.
                val root = Screen.ROOT
                val i1: Int = if (p1 == root) 0 else 1
                val i2: Int = if (p2 == root) 0 else 1
                if (i2 > i1) {
                    return 32.0f
                } else if (i2 >= i1) {
                    return 0.0f
                } else {
                    return -32.0f
                }
            }
            12 -> {
                // Ordinal 0 ranks 0, ordinals 2, 3, 5 and 8 rank 2, and the rest rank 1. The
                // offset signs match kind 9. Example: from ordinal 5 to ordinal 1, i1 is 2 and i2
                // is 1, so the result is -32.
                val first = p1 as MobileSettingsRoute
                val i1: Int
                when (first.ordinal) {
                    0 -> {
                        i1 = 0
                    }
                    5, 8, 2, 3 -> {
                        i1 = 2
                    }
                    else -> {
                        i1 = 1
                    }
                }
                val second = p2 as MobileSettingsRoute
                val i2: Int
                when (second.ordinal) {
                    0 -> {
                        i2 = 0
                    }
                    5, 8, 2, 3 -> {
                        i2 = 2
                    }
                    else -> {
                        i2 = 1
                    }
                }
                if (i2 > i1) {
                    return 32.0f
                } else if (i2 >= i1) {
                    return 0.0f
                } else {
                    return -32.0f
                }
            }
            16 -> {
                // Both casts throw on mismatched types before Unit is returned.
                val stage = p1 as ConnectStage
                val failure = p2 as ConnectionFailureState
                return Unit
            }
            17 -> {
                // Returns the argument itself. A null or non-Boolean first argument fails the
                // cast.
                val b = p1 as Boolean
                return b
            }
            18 -> {
                // Adds the element to the context. The element replaces any existing element with
                // the same key.
                return (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            }
            19 -> {
                return (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
            }
            // Kinds 20 and up were the coroutine library's context folds (thread-context
            // counting); the library runs its own.
            else -> return p1
        }
    }
}
