package app.remote.ui;

import java.util.concurrent.atomic.AtomicInteger;
import app.state.StateSource;

/**
 * Accessors only. The AtomicInteger from getSequence can be changed through the returned object.
 */
public interface ConnectionState {
   RemoteInputTarget getSessionInfo();

   Object getPayload();

   StateSource getPublicPoint();

   String getHost();

   StateSource getPublicValue();

   AtomicInteger getSequence();
}
