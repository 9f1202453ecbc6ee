package app.remote.ui;

public abstract class TaskStatusGroups {
    public static final int initialIndex;

    static {
        initialIndex = 0;
        // Two status groups: running and waiting, then completed, failed and cancelled.
        S4.l_2.W0(new String[]{"running", "waiting"});
        S4.l_2.W0(new String[]{"completed", "failed", "cancelled"});
    }
}
