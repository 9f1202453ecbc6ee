/*
 * Runs one of several fixed actions, chosen by the integer selector, against a receiver of the
 * type that selector expects. Selectors 0 to 4 move a LoginController between confirming, failed,
 * waiting and code-entry states. Selector 5 opens a new terminal, and 6 to 11 reset, stop, flag or
 * start work on a PreviewSession. Any other value dismisses an optional update on a VersionGate.
 * Every branch returns Unit, so the object can serve as a plain no-argument callback.
 */
package app.login

import app.net.ConnectionStatus
import app.net.PreviewSession
import app.net.PreviewUiState
import app.terminal.TerminalSession
import app.update.DismissLevel
import app.update.VersionGate
import app.update.VersionGateState
import kotlinx.coroutines.flow.update

/**
 * The receiver is cast to the selector's type on each call, so pairing a selector with a receiver
 * of another type throws ClassCastException when invoked, not when built.
 */
class ActionDispatcher(
    private val selector: Int,
    private val receiver: Any,
) : (() -> Any?) {

    /**
     * Fixes the selector at 5, which starts a new terminal on the session.
     */
    constructor(session: TerminalSession) : this(5, session)

    override fun invoke(): Any? {
        when (selector) {
            0 -> {
                val controller = receiver as LoginController
                val state = controller.state.value
                // Only a raised acknowledgement prompt is closed, and every other state is left
                // exactly as it is.
                if (state is Confirming && state.showAcknowledgement) {
                    controller.state.value = state.copy(showAcknowledgement = false)
                }
                return Unit
            }

            1 -> {
                val controller = receiver as LoginController
                // Denial goes through onAction, so the controller's own handling applies.
                controller.onAction(LoginAction.DENY)
                return Unit
            }

            2 -> {
                val controller = receiver as LoginController
                val state = controller.state.value
                // The pending action runs only when the failure offers a retry, and a null action
                // does nothing.
                if (state is Failed && state.retry) controller.pendingAction?.invoke()
                return Unit
            }

            3 -> {
                val controller = receiver as LoginController
                val state = controller.state.value
                // A null job counts as inactive, so waiting falls back to code entry when a session
                // exists and nothing is running.
                if (controller.session != null && state is BindingWaiting &&
                        controller.job?.isActive != true) {
                    controller.state.value = CodeEntry(false)
                }
                return Unit
            }

            4 -> {
                val controller = receiver as LoginController
                // Moves only from code entry, so a repeated call while waiting or later does not
                // restart the flow.
                if (controller.state.value is CodeEntry) {
                    controller.state.value = BindingWaiting(null, false)
                }
                return Unit
            }

            5 -> {
                val session = receiver as TerminalSession
                session.newTerminal()
                return Unit
            }

            // Selectors 6, 7 and 9 all reset the session, while 8 stops it.
            6 -> {
                val session = receiver as PreviewSession
                session.reset()
                return Unit
            }

            7 -> {
                val session = receiver as PreviewSession
                session.reset()
                return Unit
            }

            8 -> {
                val session = receiver as PreviewSession
                session.stop()
                return Unit
            }

            9 -> {
                val session = receiver as PreviewSession
                session.reset()
                return Unit
            }

            10 -> {
                val session = receiver as PreviewSession
                // The state changes only when a port is known and no problem is set yet, so an
                // earlier problem is not overwritten; busy is cleared in the same atomic update.
                session.state.update {
                    if (it.port != null && it.problem == null)
                        it.copy(busy = false, problem = ConnectionStatus.NOT_RESPONDING) else it
                }
                return Unit
            }

            11 -> {
                val session = receiver as PreviewSession
                // The task receives the project path and builds a loading state that carries the
                // session's bootstrap for that path.
                session.runTask {
                    PreviewUiState(
                        projectPath = it,
                        loading = true,
                        bootstrap = session.bootstrap(it),
                    )
                }

                return Unit
            }

            else -> {
                val gate = receiver as VersionGate
                val dismiss = gate.dismissStore
                val state = gate.state
                val s = state.value
                // Only an optional update can be dismissed; any other level leaves the prompt and
                // the stored values untouched.
                if (s.info.level == DismissLevel.OPTIONAL) {
                    val version = s.info.version
                    dismiss.prefs.edit().putString("dismissedVersion", version).apply()
                    // Remind again after seven days.
                    val instant = gate.clock().toEpochMilli() + 604_800_000L
                    // For example, a clock reading of 1_000_000_000_000 ms stores
                    // 1_000_604_800_000.
                    dismiss.prefs.edit().putLong("dismissedUntilMillis", instant).apply()
                    state.value = VersionGateState(s.info, false)
                }
                return Unit
            }
        }
    }
}
