/*
 * Read-only view of one connection: its session target, payload, host, a sequence counter and two
 * values delivered later as Deferred results.
 */
package app.remote.ui;

import java.util.concurrent.atomic.AtomicInteger;
import kotlinx.coroutines.Deferred;

public interface ConnectionState {
   RemoteInputTarget getSessionInfo();

   Object getPayload();

   Deferred getPublicPoint();

   String getHost();

   Deferred getPublicValue();

   AtomicInteger getSequence();
}
