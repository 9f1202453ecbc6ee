package app.remote.ui;

import java.util.Iterator;

public final class DistributionChannelResolver {
    /**
     * Returns the first channel whose id is "cn". Throws if no channel has that id.
     */
    public static ThemeModes resolveChinaChannel() {
        Iterator iterator = ThemeModes.CHANNELS.iterator();
        while (iterator.hasNext()) {
            ThemeModes channel = (ThemeModes) iterator.next();
            if (channel.id.equals("cn")) {
                return channel;
            }
        }
        throw new IllegalStateException("unknown-distribution-channel");
    }
}
