/*
 * Bundles many unrelated one-argument callbacks into one class. Each instance captures two values,
 * and kind selects the branch of invoke that casts those values and the input to the types that
 * branch expects. A kind paired with the wrong argument types fails with a ClassCastException at
 * its first cast. The side-effect branches return Unit, and the list-lookup branches return
 * whatever their renderer returns. The effect branches register something and return a disposable
 * built from the same two values. Any kind above 28, and any negative kind, falls to the last
 * branch.
 */
package app.controller2

import android.content.Context
import android.view.MotionEvent
import android.view.View
import anim.AnimationGroup
import anim.EntryRegistry
import anim.Follower
import anim.FrameLoop
import anim.NoOpDisposable
import anim.RegistryEntry
import anim.Segment
import anim.SpringSpecs
import anim.Thresholds
import anim.TrackedAnimation
import arrays.ArrayUtils
import buffers.RingBuffer
import channels.BufferedQueue
import channels.OutboxImpl
import channels.PollResults
import coroutines.Launcher
import coroutines.StartMode
import coroutines.Task
import drawing.ContentDrawer
import drawing.Locals
import futures.CancelableFuture
import gestures.DeltaAccumulator
import gestures.DragDelta
import gestures.DragNode
import gestures.GestureDefaults
import gestures.Orientation
import gestures.PendingRequest
import gestures.ScrollController
import gestures.ScrollLogic
import gestures.ScrollNode
import gestures.VelocityEvent
import graphics.Fill
import graphics.LayerNode
import graphics.PathOutline
import graphics.ShapePath
import graphics.ZOrderNode
import handlers.DisposeAction
import handlers.IndexedItemRenderer
import handlers.ItemRenderer
import insets.InsetsHolder
import interactions.Interaction
import interactions.InteractionTracker
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import layout.PlacedItem
import layout.Placer
import lists.ItemLambda
import messages.Message
import metrics.Offsets
import metrics.PackedSize
import metrics.Velocities
import offsets.OffsetMath
import packing.FloatPairs
import painting.PathPainter
import platform.ConfigurationObserver
import platform.LocalKeys
import platform.ResourceObserver
import platform.ViewSettings
import pointer.DispatchState
import pointer.ErrorCallback
import runtime.EffectScope
import runtime.ValueHolder
import samples.Sample
import scopes.ScopeHandle
import sheets.SheetDragHandler
import store.UpdateRequest
import touch.PointerChange
import touch.RequestOwner
import touch.TouchTarget
import tracking.VelocityTracker
import transition.AnimatedLayer
import transition.ContentHolder
import transition.SizeTransitionNode
import transition.TransitionContent
import units.IntOffsets
import util.Geometry
import views.ViewCompatHelper
import views.ViewInsetsCompat
import workerrors.StoppedException
import workers.Worker

/** Runs one of several small callbacks, chosen by [kind], on the two captured values. */
class LambdaDispatcher(val arg1: Any?, val kind: Int, val arg2: Any?) :
    Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        when (kind) {
            // Records the placement on the placer first, then places the item at origin (0, 0)
            // plus its own shift, so a shift of (3, 5) lands at (3, 5). It uses the node's zIndex
            // and passes null as the last argument.
            0 -> {
                val placer = input as Placer
                val item = arg1 as PlacedItem
                val zIndex = (arg2 as ZIndexNode).zIndex
                val origin = IntOffsets.of(0, 0)
                Placer.recordPlacement(placer, item)
                item.placeAt(Offsets.plus(origin, item.shift), zIndex, null)
                return Unit
            }
            // Completion handler. Only a StoppedException stops the worker, which receives that
            // exception's reason. The future is cancelled for every input, including null, with
            // false passed to cancel.
            1 -> {
                val error = input as Throwable?
                if (error is StoppedException) {
                    (arg1 as Worker).stop(error.reason)
                }
                (arg2 as CancelableFuture).cancel(false)
                return Unit
            }
            // The task is cancelled before the message is offered to the outbox, so trySendItem
            // always runs after the cancel call.
            2 -> {
                val message = input as Message
                (arg1 as Task).cancel(null)
                (arg2 as OutboxImpl).trySendItem(message)
                return Unit
            }
            3 -> {
                // Places the item at (0, 0), with the ZOrderNode's zOrder as the layering value.
                Placer.placeWithDefaults(input as Placer, arg1 as PlacedItem, 0, 0, (arg2 as ZOrderNode).zOrder, 4)
                return Unit
            }
            4 -> {
                // Same as kind 3, except the layering value is the LayerNode's depth.
                Placer.placeWithDefaults(input as Placer, arg1 as PlacedItem, 0, 0, (arg2 as LayerNode).depth, 4)
                return Unit
            }
            5, 6, 7 -> {
                // Kinds 5, 6 and 7 share this path. The number is truncated to an Int index (2.9
                // becomes 2), and the list item at that index goes to the ItemLambda. An index
                // outside the list throws IndexOutOfBoundsException.
                val index = (input as Number).toInt()
                return (arg1 as ItemLambda).invoke((arg2 as List<*>)[index])
            }
            8 -> {
                val index = (input as Number).toInt()
                // Same index lookup as above, but the ArrayList item is handed to an ItemRenderer
                // and its result is returned.
                return (arg1 as ItemRenderer).invoke((arg2 as ArrayList<*>)[index])
            }
            9 -> {
                val index = (input as Number).toInt()
                // Passes the index together with the item, so the renderer receives the position
                // as well as the value.
                return (arg1 as IndexedItemRenderer).invoke(index, (arg2 as ArrayList<*>)[index])
            }
            10 -> {
                val event = input as MotionEvent
                val touchTarget = arg2 as TouchTarget
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    val state = arg1 as DispatchState
                    // The mode is set only on ACTION_DOWN: 2 when onTouchEvent returns true, 3
                    // when it returns false. Later events in the gesture are forwarded without
                    // touching the mode.
                    state.dispatchMode = if (!touchTarget.onTouchEvent(event)) 3 else 2
                } else {
                    touchTarget.onTouchEvent(event)
                }
                return Unit
            }
            11 -> {
                val placer = input as Placer
                val item = arg1 as PlacedItem
                // Same placement as kind 0, except the depth is read from the animated layer at
                // placement time, so each placement uses its current value.
                val zIndex = (arg2 as AnimatedLayer).depth.currentFloat()
                val origin = IntOffsets.of(0, 0)
                Placer.recordPlacement(placer, item)
                item.placeAt(Offsets.plus(origin, item.shift), zIndex, null)
                return Unit
            }
            12 -> {
                val segment = input as Segment
                val sizes = (arg1 as SizeTransitionNode).targetSizes
                val initialHolder = sizes.lookup(segment.initialState()) as ValueHolder?
                if (initialHolder != null) {
                    val initialSize = (initialHolder.value as PackedSize).packed
                }
                val targetHolder = sizes.lookup(segment.targetState()) as ValueHolder?
                if (targetHolder != null) {
                    val targetSize = (targetHolder.value as PackedSize).packed
                }
                // The result depends only on whether the content holder has current content.
                // Non-null content gives a spec built with 400.0f and a packed (1, 1) size; null
                // content gives one built with 0.0f, no size and 7.
                return if (((arg2 as ContentHolder).current.value as TransitionContent?) != null) {
                    val threshold = Thresholds.size
                    val visibility = Geometry.packInts(1, 1)
                    SpringSpecs.create(0.0f, 400.0f, PackedSize(visibility), 1)
                } else {
                    SpringSpecs.create(0.0f, 0.0f, null, 7)
                }
            }
            13 -> {
                val scope = input as EffectScope
                val registry = arg1 as EntryRegistry
                val entry = arg2 as RegistryEntry
                // The entry is added before hasEntries is raised, so any reader of the flag finds
                // the entry already present. The returned DisposeAction gets the registry, the tag
                // 5 and the entry.
                registry.entries.add(entry)
                registry.hasEntries.value = true
                return DisposeAction(registry, 5, entry)
            }
            14 -> {
                val scope = input as EffectScope
                val coroutineScope = arg1 as ScopeHandle
                val start = StartMode.UNDISPATCHED
                val group = arg2 as AnimationGroup
                // Launches a frame loop for the group in the captured scope with the UNDISPATCHED
                // start mode. The returned NoOpDisposable does nothing, so disposing this effect
                // does not touch the loop.
                Launcher.launchDefault(coroutineScope, null, start, FrameLoop(group, null), 1)
                return NoOpDisposable()
            }
            15 -> {
                val scope = input as EffectScope
                val group = arg1 as AnimationGroup
                val child = arg2 as AnimationGroup
                // Registers the child in the parent's childGroups and returns a DisposeAction
                // holding both groups.
                group.childGroups.add(child)
                return DisposeAction(group, 6, child)
            }
            16 -> {
                val scope = input as EffectScope
                val group = arg1 as AnimationGroup
                val follower = arg2 as Follower
                // Unlike kinds 15 and 17, nothing is added here; only the DisposeAction carrying
                // the follower is returned.
                return DisposeAction(group, 7, follower)
            }
            17 -> {
                val scope = input as EffectScope
                val group = arg1 as AnimationGroup
                val animation = arg2 as TrackedAnimation
                group.animations.add(animation)
                return DisposeAction(group, 8, animation)
            }
            18 -> {
                val error = input as Throwable?
                (arg1 as ErrorCallback).invoke(error)
                val queue = (arg2 as com.google.firebase.messaging.v_2).c as BufferedQueue
                queue.closeWith(error, false)
                // Fail every update that is still waiting in the queue
                do {
                    // A null from valueOrNull ends the loop, so an already empty queue costs one
                    // poll. Each request that is found is completed with the error, or with a
                    // CancellationException when the error is null.
                    val pending = PollResults.valueOrNull(queue.pollRaw())
                    if (pending != null) {
                        (pending as UpdateRequest).response
                            .completeWithError(error
                                ?: CancellationException("DataStore scope was cancelled before updateData could complete"))
                    }
                } while (pending != null)
                return Unit
            }
            19 -> {
                val drawer = input as ContentDrawer
                // Content is drawn first and the outline's path is painted after it with the
                // captured Fill.
                drawer.drawContent()
                PathPainter.drawPathDefault(drawer, (arg1 as PathOutline).path, arg2 as Fill, 0.0f, null, 60)
                return Unit
            }
            20 -> {
                val drawer = input as ContentDrawer
                drawer.drawContent()
                // Same as kind 19, but the ShapePath is passed directly instead of being taken
                // from a PathOutline.
                PathPainter.drawPathDefault(drawer, arg1 as ShapePath, arg2 as Fill, 0.0f, null, 60)
                return Unit
            }
            21 -> {
                val error = input as Throwable?
                (arg1 as InteractionTracker).remove(arg2 as Interaction)
                return Unit
            }
            22 -> {
                val error = input as Throwable?
                (arg1 as RequestOwner).requests.removeRequest(arg2 as PendingRequest)
                return Unit
            }
            23 -> {
                val change = input as PointerChange
                val tracker = arg1 as VelocityTracker
                // Adds the change's position to the tracker and computes the velocity, passing the
                // view's maximum fling velocity for both axes. The tracker is then reset: both
                // ring buffers are nulled and sized 0, and the timestamp is zeroed, so the next
                // gesture starts with no samples.
                Geometry.trackPosition(tracker, change)
                val node = arg2 as ScrollNode
                val maxVelocity = (Locals.currentValue(node, LocalKeys.viewSettings) as ViewSettings).maxFlingVelocity()
                val velocity = tracker.calculateVelocity(FloatPairs.pack(maxVelocity, maxVelocity))
                val xBuffer = tracker.xBuffer as RingBuffer
                ArrayUtils.fillAll(xBuffer.items as Array<Sample?>, null)
                xBuffer.size = 0
                val yBuffer = tracker.yBuffer as RingBuffer
                ArrayUtils.fillAll(yBuffer.items as Array<Sample?>, null)
                yBuffer.size = 0
                tracker.lastTimestamp = 0L
                val events = node.velocityEvents
                // The velocity is reported only when the node has an events sink. The tracker
                // reset above happens either way.
                if (events != null) {
                    val config = GestureDefaults.config
                    // NaN components are sent as zero
                    val packed = FloatPairs.pack(
                        if (Velocities.x(velocity).isNaN()) 0.0f else Velocities.x(velocity),
                        if (!Velocities.y(velocity).isNaN()) Velocities.y(velocity) else 0.0f)
                    // For example, a computed velocity of (NaN, 120) is offered as (0, 120).
                    events.offerEvent(VelocityEvent(packed))
                }
                return Unit
            }
            24 -> {
                val delta = input as DragDelta
                val handler = arg1 as SheetDragHandler
                val dragNode = arg2 as DragNode
                val scaled = OffsetMath.scale(delta.amount, 1.0f)
                val orientation = dragNode.orientation
                val config = GestureDefaults.config
                // Keeps only the component along the drag node's axis: y for Vertical, x
                // otherwise. A vertical delta of (4, -10) gives -10.
                val amount = if (orientation == Orientation.Vertical) OffsetMath.y(scaled) else OffsetMath.x(scaled)
                val state = handler.state
                val anchors = state.anchors
                val adjusted = state.coerceOffset(amount)
                val owner = anchors.owner
                // The sheet state coerces the amount before it is written as the owner's offset,
                // and the velocity is reset to 0 on every drag delta.
                owner.offset.update(adjusted)
                owner.velocity.update(0.0f)
                return Unit
            }
            25 -> {
                val delta = input as DragDelta
                val controller = arg1 as ScrollController
                val logic = arg2 as ScrollLogic
                val raw = delta.amount
                val adjusted: Long
                // Orientation comes from the captured ScrollLogic. The delta is copied with 0.0f,
                // passing 1 for Horizontal and 2 for any other orientation.
                if (logic.orientation == Orientation.Horizontal) {
                    adjusted = OffsetMath.copyWithDefaults(raw, 0.0f, 1)
                } else {
                    adjusted = OffsetMath.copyWithDefaults(raw, 0.0f, 2)
                }
                // The scroll is applied to the controller's own logic, not the captured
                // ScrollLogic, with source set to 1.
                val target = controller.logic
                target.source = 1
                val overscroll = target.overscroll
                // Overscroll is used only when a handler exists and the scroll state can move in
                // at least one direction. Otherwise the delta goes straight to the dispatcher.
                if (overscroll != null && (target.scrollState.canMoveForward() || target.scrollState.canMoveBackward())) {
                    overscroll.applyScroll(adjusted, target.source, target.performScroll)
                } else {
                    ScrollLogic.dispatchWithDefaults(target, target.dispatcher, adjusted, 1)
                }
                return Unit
            }
            26 -> {
                (input as Number).toLong()
                val accumulator = arg1 as DeltaAccumulator
                val pending = accumulator.pendingDelta
                // The pending delta is zeroed before the callback runs, so a pending 12.5f is
                // delivered once as 12.5f. A delta added during the callback stays for the next
                // call.
                accumulator.pendingDelta = 0.0f
                (arg2 as (Float) -> Unit).invoke(pending)
                return Unit
            }
            27 -> {
                val scope = input as EffectScope
                val holder = arg1 as InsetsHolder
                val view = arg2 as View
                val listener = holder.insetsListener
                // Only the first attached view installs the listeners
                if (holder.attachCount == 0) {
                    val apiLevel = ViewInsetsCompat.apiLevel
                    ViewCompatHelper.setInsetsListener(view, listener)
                    // Insets are requested immediately only if the view is already in a window.
                    // The attach state listener is added in both cases.
                    if (view.isAttachedToWindow) {
                        view.requestApplyInsets()
                    }
                    view.addOnAttachStateChangeListener(listener)
                    ViewInsetsCompat.setAnimationCallback(view, listener)
                }
                holder.attachCount++
                return DisposeAction(holder, 9, view)
            }
            28 -> {
                val scope = input as EffectScope
                val context = arg1 as Context
                val applicationContext = context.applicationContext
                val observer = arg2 as ConfigurationObserver
                // The observer is registered on the application context, while the DisposeAction
                // keeps the context that was passed in.
                applicationContext.registerComponentCallbacks(observer)
                return DisposeAction(context, 10, observer)
            }
            else -> {
                // Every kind not matched above, including negative ones, registers a
                // ResourceObserver on the application context in the same way as kind 28.
                val scope = input as EffectScope
                val context = arg1 as Context
                val applicationContext = context.applicationContext
                val observer = arg2 as ResourceObserver
                applicationContext.registerComponentCallbacks(observer)
                return DisposeAction(context, 11, observer)
            }
        }
    }
}
