package app.remote.ui

import android.view.ViewGroup
import android.view.ViewParent
import com.obdavan.remote.controller.ControllerViewModel
import account.PhoneLoginError
import account.PhoneLoginRateLimitedException
import account.PhoneLoginService
import account.fromException
import app.collection.NodeVector
import app.dispatch.animate
import app.dispatch.spring
import app.gestures.AxisStepCallback
import app.gestures.GestureAxisState
import app.gestures.GestureScope
import app.gestures.ScrollContainer
import app.interaction.InteractionSink
import app.interaction.PressRelease
import app.interaction.PressStart
import app.modifier.ModifierNode
import app.node.DelegatingNode
import app.node.LayoutNode
import app.node.TraversableNode
import app.node.popNode
import app.node.requireLayoutNode
import app.node.requireView
import app.press.PressableNode
import app.press.tapIndicationDelay
import app.state.MutableValue
import kotlinx.coroutines.delay

/**
 * Runs one of four suspend bodies chosen by mode; timestamp, receiver, input and context are cast
 * to a different type in each body.
 */
internal class ControllerUpdateCoroutine(
    private val mode: Int,
    private val timestamp: Long,
    private val receiver: Any?,
    private val input: Any,
    private val context: Any?
) {
    /**
     * Any mode other than 0, 1 or 2 runs publishMessageState.
     */
    suspend fun run(scope: Any?): Any {
        return when (mode) {
            0 -> connectToHost()
            1 -> refreshSessionState()
            2 -> animateFrameRate(scope)
            else -> publishMessageState()
        }
    }

    private suspend fun connectToHost(): Any {
        val service = receiver as PhoneLoginService
        val model = context as ControllerViewModel
        val host = input as String
        try {
            val response = service.sendVerificationCode(host)
            // A result is applied only if no newer request has changed model.lastEventTime since
            // this one started; stale responses are dropped.
            if (timestamp == model.lastEventTime) {
                model.connectionRepo = response
                model.deviceId = host
                // 600000 ms is ten minutes from now.
                model.backoffMillis = System.currentTimeMillis() + 600000
                // For example, "5551234567" is shown as "555 **** 4567".
                model.uiState.value = model.uiState.value.copy(
                    phoneLoginCodeStep = true,
                    phoneLoginMaskedNumber = host.take(3) + " **** " + host.takeLast(4)
                )
            }
        } catch (e: Exception) {
            // Only a rate-limit error carries a retry delay; other failures keep the current
            // resend time.
            val retry = (e as? PhoneLoginRateLimitedException)?.retryAfterSeconds
            if (timestamp == model.lastEventTime) {
                val state = model.uiState.value
                val resendAt = if (retry == null) {
                    (model.uiState.value).phoneLoginResendAt
                } else {
                    // Keeps whichever resend time is later. For example, retry 30 gives now +
                    // 30000 ms unless a later time is already set.
                    maxOf(
                        (model.uiState.value).phoneLoginResendAt,
                        retry * 1000L + System.currentTimeMillis()
                    )
                }
                model.uiState.value = state.copy(
                    phoneLoginCodeStep = false,
                    phoneLoginMaskedNumber = "",
                    phoneLoginResendAt = resendAt,
                    phoneLoginError = PhoneLoginError.fromException(e)
                )
            }
        } finally {
            // Runs even for stale or failed requests, so loading is always cleared.
            model.uiState.value = model.uiState.value.copy(accountBusy = false)
        }
        return Unit
    }

    private suspend fun refreshSessionState(): Any {
        val pressNode = input as PressableNode
        var insideScrollContainer = false
        // Records a match and returns false to stop the walk at the first scroll container.
        val visitor: (TraversableNode) -> Boolean = {
            insideScrollContainer = true
            false
        }

        // Walk the ancestors and hand every traversable node with the scroll container key to the visitor.
        val self = pressNode.node
        // Throws IllegalStateException if the node is detached.
        check(self.isAttached) { "visitAncestors called on an unattached node" }
        var current: ModifierNode? = self.parent
        var layoutNode: LayoutNode? = requireLayoutNode(pressNode)
        ancestors@ while (layoutNode != null) {
            // 0x40000 is the kind bit of traversable nodes
            if ((layoutNode.nodes.head.aggregateChildKindSet and 0x40000) != 0) {
                while (current != null) {
                    if ((current.kindSet and 0x40000) != 0) {
                        var stack: NodeVector? = null
                        var candidate: ModifierNode? = current
                        while (candidate != null) {
                            if (candidate is TraversableNode) {
                                if (ScrollContainer.TRAVERSE_KEY == candidate.traverseKey && !visitor(candidate)) {
                                    break@ancestors
                                }
                            } else if ((candidate.kindSet and 0x40000) != 0 && candidate is DelegatingNode) {
                                // The first matching delegate is visited directly. Any further
                                // ones, plus the pending candidate, go on a stack.
                                var delegate = candidate.delegate
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.kindSet and 0x40000) != 0) {
                                        count++
                                        if (count == 1) {
                                            candidate = delegate
                                        } else {
                                            if (stack == null) {
                                                stack = NodeVector(arrayOfNulls<ModifierNode>(16))
                                            }
                                            if (candidate != null) {
                                                stack.add(candidate)
                                                candidate = null
                                            }
                                            stack.add(delegate)
                                        }
                                    }
                                    delegate = delegate.child
                                }
                                // Exactly one match means the loop re-enters with that delegate
                                // and no stack.
                                if (count == 1) {
                                    continue
                                }
                            }
                            // Null here ends this chain.
                            candidate = popNode(stack)
                        }
                    }
                    current = current.parent
                }
            }
            // Continues from the tail of the parent layout node's chain.
            layoutNode = layoutNode.parentLayoutNode()
            current = layoutNode?.nodes?.tail
        }

        // Outside a scroll container, any ancestor ViewGroup that delays child pressed state also
        // delays the press.
        val delayPress = if (!insideScrollContainer) {
            var parent: ViewParent? = requireView(pressNode).parent
            var delays = false
            while (true) {
                val group = parent as? ViewGroup ?: break
                if (group.shouldDelayChildPressedState()) {
                    delays = true
                    break
                }
                parent = group.parent
            }
            delays
        } else {
            true
        }
        if (delayPress) {
            delay(tapIndicationDelay)
        }

        val press = PressStart(timestamp)
        (context as InteractionSink).emit(press)
        // Stores the emitted press on the node.
        pressNode.pressInteraction = press
        return Unit
    }

    private suspend fun animateFrameRate(scope: Any?): Any {
        val axisState = input as GestureAxisState
        val gestureScope = scope as GestureScope
        val target = axisState.toAxisValue(timestamp)
        // Springs from 0 to target, starting with zero velocity.
        animate(0.0f, target, 0.0f, spring(), AxisStepCallback(context, axisState, gestureScope, 0))
        return Unit
    }

    private suspend fun publishMessageState(): Any {
        val interactions = context as InteractionSink?
        val pressState = input as MutableValue
        // Any earlier press is released before a new one starts, so pressState holds at most one
        // press.
        val previous = pressState.value as PressStart?
        if (previous != null) {
            val release = PressRelease(previous)
            // With a null sink, nothing is emitted, but pressState is still updated.
            interactions?.emit(release)
            pressState.value = null
        }
        val press = PressStart(timestamp)
        interactions?.emit(press)
        pressState.value = press
        return Unit
    }
}
