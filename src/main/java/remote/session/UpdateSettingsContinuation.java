/*
 * Suspension frame for RemoteSession.sendCommand that keeps the session, a setting key and flags;
 * on resume it stores the result, sets the sign bit of resultFlags and calls sendCommand with null
 * and false placeholders plus this frame.
 */
package remote.session;

public final class UpdateSettingsContinuation extends X4.c_2 {

    public RemoteSession session;
    public Object result;
    public final RemoteSession owner;

    public String settingKey;
    public int flags;

    public int resultFlags;

    public UpdateSettingsContinuation(RemoteSession owner, X4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        this.result = p0;
        this.resultFlags |= Integer.MIN_VALUE;
        return this.owner.sendCommand(
                null,
                null,
                false,
                false,
                null,
                this
        );
    }
}
