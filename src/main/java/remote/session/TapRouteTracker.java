package remote.session;

public final class TapRouteTracker {
    private static final TapRouteTrackerCompanion Companion = new TapRouteTrackerCompanion();
    public SelectionSource pendingTap;
    public final e5.c_2 sink;
    public final S4.k_2 buffer = new S4.k_2();

    public TapRouteTracker(e5.c_2 function1) {
        this.sink = function1;
    }

    /** Keeps at most 42 recent events, then hands the event to the sink, ignoring its failures. */
    public final void emit(ConnectionStageEvent connectionStageEvent) {
        // Trimming before the add caps the buffer at 42 after insertion, and the event stays
        // buffered even if the sink throws.
        while (this.buffer.c >= 42) {
            this.buffer.removeFirst();
        }
        this.buffer.addLast(connectionStageEvent);
        try {
            this.sink.invoke(connectionStageEvent);
        } catch (Throwable th) {
            C.e_2.G(th);
        }
    }

    /**
     * Both events share timestamp j and IdentityResolver.REACHED, and TAP is always emitted before
     * ROUTE_PLANNED.
     */
    public final synchronized void beginTap(AccountRedirectReason accountRedirectReason, long j, GattProxyClient gattProxyClient, TapContext tapContext) {
        SelectionSource selectionSource = this.pendingTap = new SelectionSource(accountRedirectReason, j, gattProxyClient, tapContext);
        ConnectionStage connectionStage = ConnectionStage.TAP;
        IdentityResolver identityResolver = IdentityResolver.REACHED;
        emit(selectionSource.createEvent(connectionStage, identityResolver, j, null));
        SelectionSource selectionSource2 = this.pendingTap;
        if (selectionSource2 == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        emit(selectionSource2.createEvent(ConnectionStage.ROUTE_PLANNED, identityResolver, j, null));
    }
}
