/*
 * Returns the first entry in DistributionChannel.CHANNELS whose id equals "cn", scanning in
 * iteration order. If no entry matches, it throws IllegalStateException instead of returning null.
 */
package app.remote.ui;

import java.util.Iterator;

public final class DistributionChannelResolver {
    public static DistributionChannel resolveChinaChannel() {
        Iterator iterator = DistributionChannel.CHANNELS.iterator();
        while (iterator.hasNext()) {
            DistributionChannel channel = (DistributionChannel) iterator.next();
            if (channel.id.equals("cn")) {
                return channel;
            }
        }
        throw new IllegalStateException("unknown-distribution-channel");
    }
}
