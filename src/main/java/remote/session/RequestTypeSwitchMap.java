/*
 * Builds two static int tables at class load that turn enum ordinals into dense case numbers for
 * switch statements. The RequestType table yields cases 1 to 8 and the RunState table cases 1 and
 * 2.
 */
package remote.session;

import app.session.RequestType;
import app.session.RunState;

/** Ordinal lookup tables for switches over RequestType and RunState. */
public abstract class RequestTypeSwitchMap {
    public static final int[] $SwitchMap$app$session$RequestType;
    public static final int[] $SwitchMap$app$session$RunState;

    static {
        // The indices are fixed ordinals, not ordinal() calls, so this table depends on the
        // declaration order of RequestType. For example, ordinal 11 maps to case 2 and ordinal 6
        // to case 8. Unlisted ordinals stay 0.
        int[] map = new int[RequestType.values().length];
        try {
            map[2] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // The CHANNEL local is never read. Reading the constant sits inside the try, so a
            // NoSuchFieldError there drops only this one entry.
            RequestType channel = RequestType.CHANNEL;
            map[11] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[9] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[3] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[4] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[5] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[12] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RequestType channel = RequestType.CHANNEL;
            map[6] = 8;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$app$session$RequestType = map;
        // Uses the same scheme for RunState: ordinal 1 becomes case 1 and ordinal 2 becomes case
        // 2. Ordinal 0 and any later ordinal stay 0.
        int[] runStateMap = new int[RunState.values().length];
        try {
            runStateMap[1] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            RunState started = RunState.STARTED;
            runStateMap[2] = 2;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$app$session$RunState = runStateMap;
    }
}
