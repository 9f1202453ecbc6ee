/*
 * Builds lookup arrays indexed by ordinal in the static initializer. Each array is sized by its
 * enum's value count and maps fixed ordinal slots to case numbers starting at 1; slots not listed
 * stay 0.
 */
package app.remote.ui;

/** Ordinal lookup tables for switches over {@link RunPhase} and {@link PopStage}. */
public abstract class StateSwitchMaps {
    public static final int[] $SwitchMap$billing$RunPhase;

    static {
        int[] phaseMap = new int[RunPhase.values().length];
        try {
            // phaseMap maps ordinals 1, 2 and 4 to cases 1, 2 and 3, so ordinal 4 gives case 3 and
            // ordinals 0 and 3 give 0. Each write has its own try that catches only
            // NoSuchFieldError.
            phaseMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            RunPhase phase = RunPhase.IDLE;
            phaseMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            RunPhase phase = RunPhase.IDLE;
            phaseMap[4] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$billing$RunPhase = phaseMap;
        int[] popMap = new int[PopStage.values().length];
        try {
            // popMap gives ordinals 0 to 6 the cases 1 to 7 in order, so PopStage needs at least
            // seven values; otherwise an ArrayIndexOutOfBoundsException escapes, since these
            // blocks do not catch it.
            popMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            PopStage stage = PopStage.POP_FINISHED;
            popMap[6] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
