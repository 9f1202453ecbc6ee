/*
 * Turns pointer down and move events into gesture Actions by advancing a GestureState. The first
 * down checks lastTap for a pairing within 350 ms and doubleTapSlop, and sets anchor to the
 * earlier tap's point if it pairs. Later downs either cancel a drag, enter the two-finger state,
 * or consume the gesture. onPointerMove measures each pointer against two maps: pointers holds the
 * last move, and pointerPositions holds the snapshot taken when the current phase began.
 * Inconsistent input goes through cancelGesture, which resets state and emits DRAG_CANCEL if a
 * drag was running.
 */
package remote.session

/** Touch gesture state machine. Callers provide event times; it never reads the clock. */
class GestureRecognizer(val touchSlop: Double, val doubleTapTimeout: Long, val doubleTapSlop: Double) {
    /**
     * Latest position of each pointer that is down, updated on every accepted move.
     */
    val pointers = linkedMapOf<Int, Point>()
    /**
     * Snapshot taken on the first down and again on entering TWO; drift, deltas and the starting
     * span are measured against it.
     */
    var pointerPositions = mapOf<Int, Point>()
    /**
     * Starts as CONSUMED, so moves before any down emit nothing.
     */
    var state = GestureState.CONSUMED
    var firstDownTime = 0L
    var lastTap: Tap? = null
    /**
     * Point of the earlier tap when the current press paired with it; it is the drag origin.
     */
    var anchor: Point? = null
    var mayScale = false
    /**
     * True when TWO is entered from anything but SINGLE_PAN, and cleared once any finger drifts
     * past touchSlop.
     */
    var panPending = false
    var twoFingerTime = 0L
    var anchorPointerId = -1

    fun onPointerDown(pointerId: Int, point: Point, time: Long): List<Action> {
        if (!point.x.isFinite() || !point.y.isFinite()) return cancelGesture()
        if (pointerId in pointers) return cancelGesture()
        if (pointers.isEmpty()) {
            firstDownTime = time
            val previous = lastTap
            lastTap = null
            // A negative time difference falls outside the range, so it never pairs. Example: a
            // tap at 1000 pairs with a down at 1300, but not with one at 1400.
            val paired = previous?.let { time - it.time in 0L..350L && (point - it.point).magnitude() <= doubleTapSlop } == true
            anchor = if (paired) previous!!.point else null
            state = GestureState.SINGLE
            pointers[pointerId] = point
            pointerPositions = pointers.toMap()
            return if (paired) listOf(Action(GestureType.PAIRED_DOWN, previous!!.point)) else emptyList()
        }
        // Any extra finger clears lastTap, so a multi-finger touch never pairs with a later down.
        pointers[pointerId] = point
        lastTap = null
        // A second finger during a drag ends the drag and consumes the rest of the gesture.
        if (state == GestureState.DRAG) {
            val action = Action(GestureType.DRAG_CANCEL, anchor!!)
            state = GestureState.CONSUMED; anchor = null; panPending = false
            return listOf(action)
        }
        anchor = null
        // A third finger, or a second finger in any other state, falls through to CONSUMED.
        if (pointers.size == 2 && state in setOf(GestureState.SINGLE, GestureState.SINGLE_PAN, GestureState.ANCHOR)) {
            panPending = state != GestureState.SINGLE_PAN
            state = GestureState.TWO; pointerPositions = pointers.toMap(); twoFingerTime = time
            anchorPointerId = pointerId
            // Example: a second finger 100 ms after the first leaves mayScale false.
            mayScale = time - firstDownTime > 150L
            return emptyList()
        }
        state = GestureState.CONSUMED; panPending = false
        return emptyList()
    }

    fun onPointerMove(next: Map<Int, Point>): List<Action> {
        // Callers must pass every pointer that is down, with exactly the same ids; otherwise the
        // gesture is cancelled.
        if (next.keys != pointers.keys) return cancelGesture()
        if (next.any { !it.value.x.isFinite() || !it.value.y.isFinite() }) return cancelGesture()
        if (pointers.isEmpty()) return emptyList()
        // The centroid is taken before merging, so pan is the movement since the previous move.
        val oldCenter = pointers.centroid()
        val center = next.centroid()
        pointers += next
        // Positions are merged even when CONSUMED, so later comparisons stay current.
        if (state == GestureState.CONSUMED) return emptyList()
        if (state == GestureState.DRAG) {
            val pan = center - oldCenter
            return if (pan.magnitude() == 0.0) emptyList() else
                listOf(Action(GestureType.DRAG_MOVE, translatedAnchor(center), pan))
        }
        // Deltas are measured from the phase snapshot, not the last move; deltas[0] and deltas[1]
        // follow next's iteration order.
        val deltas = next.map { (id, point) -> point - pointerPositions.getValue(id) }
        val maxDrift = deltas.maxOfOrNull { it.magnitude() } ?: 0.0
        if (state == GestureState.ANCHOR) {
            if (maxDrift > touchSlop) state = GestureState.CONSUMED
            return emptyList()
        }
        val pan = center - oldCenter
        if (pointers.size == 1) {
            // With touchSlop 8, moving 10 from the down point starts a drag if the press paired;
            // otherwise it becomes a single-finger pan.
            if (state == GestureState.SINGLE && maxDrift > touchSlop && anchor != null) return beginDrag(center)
            if (state == GestureState.SINGLE && maxDrift > touchSlop) { state = GestureState.SINGLE_PAN; anchor = null }
            if (state == GestureState.SINGLE_PAN) {
                return listOf(Action(GestureType.SINGLE_PAN, center, pan))
            }
            return emptyList()
        }
        if (maxDrift > touchSlop) panPending = false
        val pointerPan = pointerPositions.centroid()
        // Displacement of the centroid since the two-finger gesture began.
        val drift = center - pointerPan
        // Only two-finger states reach this point, since a third finger consumes the gesture, so
        // exactly two values exist.
        val oldSpan = pointerPositions.values.toList().let { it[0].minus(it[1]).magnitude() }
        val newSpan = pointers.values.toList().let { it[0].minus(it[1]).magnitude() }
        // Example: a span going from 100 to 150 gives 1.5. A starting span within touchSlop is too
        // small for a stable ratio, so 1.0 is used.
        val scale = if (oldSpan > touchSlop) (newSpan / oldSpan).coerceAtLeast(0.01) else 1.0
        if (state == GestureState.TWO) {
            val spanDelta = kotlin.math.abs(newSpan - oldSpan)
            // Scale wins when the span changes by more than twice the slop and by more than the
            // centroid drift. Example: with slop 8, a span of 100 to 120 and a drift of 5 starts
            // SCALE.
            if (oldSpan > touchSlop && spanDelta > touchSlop * 2 && spanDelta > drift.magnitude()) {
                state = GestureState.SCALE
                return listOf(
                    Action(GestureType.SCALE_BEGIN, pointerPan),
                    Action(GestureType.SCALE, center, factor = scale),
                )
            }
            if (drift.magnitude() > touchSlop) {
                // A positive dot product means both fingers moved the same way; opposing moves
                // leave the state at TWO.
                val sameDirection = deltas[0].let { first -> deltas[1].let { second -> first.x * second.x + first.y * second.y > 0.0 } }
                // A mostly vertical drift, including a tie, becomes SCROLL.
                if (sameDirection) state = if (kotlin.math.abs(drift.y) >= kotlin.math.abs(drift.x)) GestureState.SCROLL else GestureState.TWO_PAN
            }
        }
        return when (state) {
            GestureState.TWO_PAN -> listOf(Action(GestureType.TWO_PAN, center, pan))
            // Scroll reports the centroid where the two-finger phase began, not the current one.
            GestureState.SCROLL -> listOf(Action(GestureType.SCROLL, pointerPan, pan))
            GestureState.SCALE -> listOf(Action(GestureType.SCALE, center,
                factor = scale))
            else -> emptyList()
        }
    }

    fun cancelGesture(): List<Action> {
        // Falls back to the origin if a drag somehow has no anchor.
        val action = if (state == GestureState.DRAG) Action(GestureType.DRAG_CANCEL, anchor ?: Point(0.0, 0.0)) else null
        // Clearing lastTap means the next down cannot pair across a cancel.
        resetState(); lastTap = null; return listOfNotNull(action)
    }

    /** Deadline for a one-finger press in the single state, or null otherwise. */
    fun doubleTapDeadline(): Long? = if (pointers.size == 1 && state == GestureState.SINGLE) {
        // A paired second touch uses a fixed 200 ms deadline.
        if (anchor != null) firstDownTime + 200L else firstDownTime + doubleTapTimeout
    } else null

    /**
     * Requires a non-null anchor. DRAG_MOVE is emitted only if the finger has moved off its
     * first-down point.
     */
    fun beginDrag(center: Point): List<Action> {
        state = GestureState.DRAG; val origin = anchor!!
        val pan = center - pointerPositions.values.first()
        if (pan.magnitude() == 0.0) return listOf(Action(GestureType.DRAG_BEGIN, origin))
        return listOf(Action(GestureType.DRAG_BEGIN, origin),
            Action(GestureType.DRAG_MOVE, translatedAnchor(center), pan))
    }

    /**
     * Example: with anchor (50,50), a down at (10,10) and the finger now at (30,10), the result is
     * (70,50).
     */
    fun translatedAnchor(center: Point): Point {
        val origin = anchor!!
        val pan = center - pointerPositions.values.first()
        return Point(origin.x + pan.x, origin.y + pan.y)
    }

    /**
     * Leaves lastTap, firstDownTime, mayScale and twoFingerTime untouched.
     */
    fun resetState() { pointers.clear(); pointerPositions = emptyMap(); state = GestureState.CONSUMED; panPending = false; anchor = null }
    companion object {
        /**
         * An empty map averages to NaN; onPointerMove checks for emptiness before calling this.
         */
        fun Map<Int, Point>.centroid(): Point = Point(values.map { it.x }.average(), values.map { it.y }.average())
    }
}
