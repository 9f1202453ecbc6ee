/*
 * Routes lifecycle events to one of five kinds of target chosen by eventType, so a single observer
 * class serves a gesture dispatcher, an animation flag, a WebView, a preview session and a state
 * registry. The target is cast on every event, so a target of the wrong type throws
 * ClassCastException.
 */
package app.remote.ui

import android.animation.ValueAnimator
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import remote.session.GestureDispatcher
import kotlinx.coroutines.launch
import app.net.PreviewSession
import registry.StateRegistry

internal class LifecycleEventAdapter(
    private val eventType: Int,
    private val target: Any?,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (eventType) {
            0 -> {
                target as GestureDispatcher
                // Only ON_PAUSE flushes pending gestures; every other event is ignored.
                if (event != Lifecycle.Event.ON_PAUSE) {
                    return
                }
                target.flush()
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                target as MutableState<Boolean>
                // Runs on every event, so the flag is true whenever system animators are disabled.
                target.value = ValueAnimator.areAnimatorsEnabled().not()
            }

            2 -> {
                // A null WebView is allowed; the calls are then skipped.
                target as WebView?
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        target?.onResume()
                    }

                    Lifecycle.Event.ON_PAUSE -> {
                        target?.onPause()
                    }

                    else -> {}
                }
            }

            3 -> {
                target as PreviewSession
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        // Cancelling first keeps only one watch job held in retryJob.
                        target.retryJob?.cancel()
                        target.retryJob = target.scope.launch {
                            target.watchConnection()
                        }
                    }

                    Lifecycle.Event.ON_STOP -> {
                        target.retryJob?.cancel()
                        target.retryJob = null
                        // A session not marked started returns once its watch is cancelled;
                        // otherwise started is cleared and a retry runs, directly if a port is
                        // known or after bootstrap.
                        if (!target.started) {
                            return
                        }
                        target.started = false
                        if (target.state.value.port != null) {
                            target.retry()
                        } else {
                            target.bootstrap {
                                target.retry()
                            }
                        }
                    }

                    else -> {}
                }
            }

            else -> {
                // Every other eventType, not just 4, treats target as a StateRegistry.
                target as StateRegistry
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        target.started = true
                    }

                    Lifecycle.Event.ON_STOP -> {
                        target.started = false
                    }

                    else -> {}
                }
            }
        }
    }
}
