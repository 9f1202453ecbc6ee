/*
 * Calls AppBarComponents.StreamStatsSection again with a network snapshot, an enabled flag and a
 * label provider captured at construction. Both mode branches make the same call.
 */
package app.remote.ui;

import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;
import app.session.ConnectionNetworkSnapshot;

public final class FlagActionLambda implements Function2 {
    public final int mode;
    public final ConnectionNetworkSnapshot state;
    public final boolean enabled;
    public final LabelProvider theme;

    public FlagActionLambda(ConnectionNetworkSnapshot state, boolean enabled, LabelProvider theme, int flags, int mode) {
        this.theme = theme;
        this.state = state;
        this.enabled = enabled;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {

        Composer composer = (Composer) obj;

        // The flags come from the constant 1 through ChangedFlags.of, not from the second invoke
        // argument, which is ignored.
        int n3 = ChangedFlags.of(1);

        switch (this.mode) {
            case 0:
                AppBarComponents.StreamStatsSection(this.state, this.enabled, this.theme, composer, n3);
                return Unit.INSTANCE;
            default:
                AppBarComponents.StreamStatsSection(this.state, this.enabled, this.theme, composer, n3);
                return Unit.INSTANCE;
        }
    }
}
