/*
 * Coroutine context element under the single shared KEY, so a context holds at most one, and
 * looking up KEY returns it with its fixed channelType.
 */
package remote.session;

// Coroutine context element carrying a channel type.
public final class ChannelTypeKey extends kotlin.coroutines.AbstractCoroutineContextElement {

    public static final kotlin.coroutines.CoroutineContext.Key<ChannelTypeKey> KEY = new kotlin.coroutines.CoroutineContext.Key<ChannelTypeKey>() {
    };

    public final int channelType;

    public ChannelTypeKey(int channelType) {
        super(KEY);
        this.channelType = channelType;
    }
}
