/*
 * Exception for a broker rejection that keeps the raw reason string. The static set holds the
 * three reasons that BrokerRejectionFactory.parse turns into this exception.
 */
package app.session;

import java.util.Set;

public final class BrokerRejectedException extends IllegalStateException {

    public static final BrokerRejectionFactory Companion;
    public static final Set<String> rejectionReasons;

    public final String reason;

    static {
        BrokerRejectionFactory brokerRejectionFactory = new BrokerRejectionFactory();
        Companion = brokerRejectionFactory;
        rejectionReasons = kotlin.collections.ArraysKt.toSet(new String[]{"session-kernel-controller-update-required", "session-kernel-host-update-required", "session-kernel-client-update-required"});
    }

    public BrokerRejectedException(String str) {
        // The message is "kernel-broker-rejected:" followed by the reason, and a null reason makes
        // concat throw.
        super("kernel-broker-rejected:".concat(str));
        this.reason = str;
    }
}
