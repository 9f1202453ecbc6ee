/*
 * Thread factory whose kind picks the name of every thread it creates. Kinds 0, 1 and 2 each get
 * their own name, and any other value gets the preview-forward name. All threads are daemons, so
 * they never keep the process running on their own.
 */
package app.session;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    @NonNull
    public Thread newThread(@NonNull Runnable r) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "CodowFirstFrameEvidence");
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "CodowLifecycleEvidence");
                t.setDaemon(true);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "CodowKernelRtc");
                t.setDaemon(true);
                return t;
            }
            // Covers every kind other than 0, 1 and 2, including negative ones.
            default: {
                Thread t = new Thread(r, "CodowPreviewForward");
                t.setDaemon(true);
                return t;
            }
        }
    }
}
