package app.remote.ui;

import kotlin.collections.ArraysKt;

public abstract class TaskStatusGroups {
    public static final int initialIndex;

    static {
        initialIndex = 0;
        // Two status groups: running and waiting, then completed, failed and cancelled.
        ArraysKt.toSet(new String[]{"running", "waiting"});
        ArraysKt.toSet(new String[]{"completed", "failed", "cancelled"});
    }
}
