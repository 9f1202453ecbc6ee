package remote.session;

// Coroutine context element carrying a channel type.
public final class ChannelTypeKey extends V4.a_2 {

    /**
     * One shared key, so a newer channel type replaces the older one in a context.
     */
    public static final b2.p_2 KEY = new b2.p_2((byte) 0, 2);

    public final int channelType;

    public ChannelTypeKey(int channelType) {
        super(KEY);
        this.channelType = channelType;
    }
}
