package app.session;

/**
 * Serves as the Companion of BrokerRejectedException.
 */
public final class BrokerRejectionFactory {

    /** Returns an exception for a known rejection reason, or null for any other value. */
    public static BrokerRejectedException parse(String str) {
        if (str == null || !BrokerRejectedException.rejectionReasons.contains(str)) {
            str = null;
        }
        if (str != null) {
            return new BrokerRejectedException(str);
        }
        return null;
    }
}
