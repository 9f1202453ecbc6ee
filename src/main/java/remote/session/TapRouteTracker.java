/*
 * Records connection-stage events for a tap. beginTap stores a new pending tap and emits its TAP
 * and ROUTE_PLANNED events. emit keeps a bounded history in a deque, then passes each event to the
 * sink function.
 */
package remote.session;

public final class TapRouteTracker {
    public SelectionSource pendingTap;
    public final kotlin.jvm.functions.Function1<ConnectionStageEvent, ?> sink;
    public final kotlin.collections.ArrayDeque<ConnectionStageEvent> buffer = new kotlin.collections.ArrayDeque<>();

    public TapRouteTracker(kotlin.jvm.functions.Function1<ConnectionStageEvent, ?> function1) {
        this.sink = function1;
    }

    /** Keeps at most 42 recent events, then hands the event to the sink, ignoring its failures. */
    public final void emit(ConnectionStageEvent connectionStageEvent) {
        // The while loop trims the deque back below 42 even if it somehow grew past the limit.
        // After the add, at most 42 events remain, oldest first.
        while (this.buffer.size() >= 42) {
            this.buffer.removeFirst();
        }
        this.buffer.addLast(connectionStageEvent);
        try {
            this.sink.invoke(connectionStageEvent);
        } catch (Throwable th) {
            // The throwable is wrapped and discarded, so a sink failure never reaches the caller.
            // The event also stays in the buffer.
            kotlin.ResultKt.createFailure(th);
        }
    }

    /**
     * The method is synchronized, so two calls cannot interleave their pendingTap write and their
     * two events. Both events carry the same timestamp j and a null last argument.
     */
    public final synchronized void beginTap(String route, long j, String networkRoute, String attempt) {
        SelectionSource selectionSource = this.pendingTap = new SelectionSource(route, j, networkRoute, attempt);
        ConnectionStage connectionStage = ConnectionStage.TAP;
        StageStatus identityResolver = StageStatus.REACHED;
        emit(selectionSource.createEvent(connectionStage, identityResolver, j, null));
        // The field is read again rather than reusing the local. A null here throws
        // IllegalArgumentException before ROUTE_PLANNED is emitted.
        SelectionSource selectionSource2 = this.pendingTap;
        if (selectionSource2 == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        emit(selectionSource2.createEvent(ConnectionStage.ROUTE_PLANNED, identityResolver, j, null));
    }
}
