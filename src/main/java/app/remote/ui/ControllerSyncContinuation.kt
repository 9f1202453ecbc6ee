/*
 * Drains one controller source, chosen by kind, passing each item in order to its matching
 * controller method.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

class ControllerSyncContinuation(private val kind: Int, private val model: ControllerViewModel) {

    suspend fun run() {
        // Only 0 and 1 are matched; any other kind, say 7 or -1, takes the last branch.
        when (kind) {
            0 -> {
                for (item in model.alarmScheduler) {
                    model.pressKey(item)                  }
            }
            1 -> {
                for (item in model.eventChannel) {
                    model.handleCommand(item)             }
            }
            else -> {
                for (item in model.clock2) {
                    model.sendKeyEvent(item)              }
            }
        }
    }
}
