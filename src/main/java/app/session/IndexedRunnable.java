/*
 * Runnable that calls flush on its RecordStore when run. Both switch branches do the same thing,
 * so index never changes the outcome.
 */
package app.session;

import remote.session.RecordStore;

public final class IndexedRunnable implements Runnable {
    public final int index;
    public final RecordStore owner;

    public IndexedRunnable(RecordStore owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (index) {
            case 0: owner.flush(); return;
            default: owner.flush(); return;
        }
    }
}
