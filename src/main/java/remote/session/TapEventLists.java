/*
 * Two static lists of ConnectionStage values. ALL_EVENTS holds every stage in declaration order,
 * taken once at class load. ROUTE_EVENTS holds an ordered path of eleven stages from TAP through
 * FIRST_INPUT_ACK.
 */
package remote.session;

import java.util.List;

public abstract class TapEventLists {
    public static final List ALL_EVENTS = kotlin.collections.ArraysKt.toList(ConnectionStage.values());
    public static final List ROUTE_EVENTS = kotlin.collections.CollectionsKt.listOf(new ConnectionStage[]{ConnectionStage.TAP, ConnectionStage.ROUTE_PLANNED, ConnectionStage.ACCOUNT_HOST_AUTHORIZED, ConnectionStage.SOURCE_CATALOG_READY, ConnectionStage.SOURCE_SELECTED, ConnectionStage.CONTROLLER_OFFER_ICE_READY, ConnectionStage.HOST_ANSWER_ARRIVED, ConnectionStage.ICE_DTLS_CONNECTED, ConnectionStage.CONTROL_CHANNEL_OPEN, ConnectionStage.FIRST_DECODED_FRAME, ConnectionStage.FIRST_INPUT_ACK});
}
