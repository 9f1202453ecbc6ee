package app.remote.ui;

/**
 * Marker interface with no methods; implementing it adds no behavior.
 */
public interface RemoteEventSink {}
