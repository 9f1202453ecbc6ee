/*
 * Resume object for ShortcutRegistry.runShortcuts. Each resume stores the value, sets bit 31 of
 * state, and calls runShortcuts with four null arguments followed by this object.
 */
package app.remote.ui;

import java.util.Iterator;
import java.util.List;

public final class ShortcutRegistryContinuation extends X4.c_2 {
    public Object value;
    public e5.f callback;
    public List items;
    public Iterator iterator;
    public Object result;
    public int state;
    public final ShortcutRegistry owner;

    public ShortcutRegistryContinuation(ShortcutRegistry registry, X4.c_2 continuation) {
        super(continuation);
        this.owner = registry;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return owner.runShortcuts(null, null, null, null, this);
    }
}
