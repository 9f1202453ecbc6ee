/*
 * Routes input messages to a RemoteSessionController in three ways: pointer input replaces one
 * pending pointer entry, wheel input merges into one pending delta, and any other input is sent at
 * once. Each path calls prepareInput first and flushes the other kind of queued input before
 * touching its own. The queues live on the controller, so this class keeps no state.
 */
package app.session

import android.os.SystemClock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class DeltaReportSuspend(
    private val controller: RemoteSessionController,
) {
    suspend fun queuePointerInput(target: InputTarget, message: JsonObject): Boolean {
        controller.prepareInput(target, message)
        controller.flushWheelQueue(true)
        // Only the latest pointer message is kept, stamped with the elapsed-realtime clock.
        controller.pointerQueue.pending = Pair(Pair(target, message), SystemClock.elapsedRealtime())
        controller.flushPointerQueue(false)
        return true
    }

    suspend fun queueWheelInput(target: InputTarget, message: JsonObject): Boolean {
        controller.prepareInput(target, message)
        controller.flushPointerQueue(true)
        val body = message.getValue("body").jsonObject
        val delta = body.getValue("delta").jsonPrimitive.int
        // An out-of-range delta throws IllegalArgumentException before the wheel queue changes.
        require(delta in -1200..1200)
        val wheelQueue = controller.wheelQueue
        // Without the delta in the key, wheel events for the same target that
        // arrive within 250 ms add up into one pending delta.
        val key = Pair(target, JsonObject(body.filterKeys { it != "delta" }))
        val now = SystemClock.elapsedRealtime()
        val pending = wheelQueue.pending
            ?.takeIf { it.key == key && (now - it.startedAtMs) in 0L..250L }
        // The sum is taken as a Long and then clamped, so a pending 1000 plus 500 gives 1200. A
        // zero total clears the pending entry. Keeping the first event's startedAtMs means later
        // events do not extend the 250 ms window.
        val total = ((pending?.delta ?: 0).toLong() + delta).coerceIn(-1200L, 1200L).toInt()
        wheelQueue.pending = if (total != 0) WheelAccumulation(key, total, pending?.startedAtMs ?: now) else null
        controller.flushWheelQueue(false)
        return true
    }

    suspend fun sendInput(target: InputTarget, message: JsonObject): Boolean {
        controller.prepareInput(target, message)
        controller.flushPointerQueue(true)
        controller.flushWheelQueue(true)
        // This is the only path whose return value comes from the controller and not a constant
        // true.
        return controller.sendInputEvent(target, message)
    }
}
