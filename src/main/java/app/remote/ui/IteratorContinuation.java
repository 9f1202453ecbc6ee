/*
 * Resume point for AttachmentUiKt.notifyUnpairedHosts: invokeSuspend stores the resumed value,
 * sets the sign bit of label and re-enters that function with four nulls and this object;
 * iterator, key and session are not touched here.
 */
package app.remote.ui;

import app.pairing.PairingStore;

import java.util.Iterator;

public final class IteratorContinuation extends X4.c_2 {
    public int label;
    public Iterator iterator;
    public String key;
    public Object result;
    public PairingStore session;

    public IteratorContinuation(V4.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AttachmentUiKt.notifyUnpairedHosts(null, null, null, null, this);
    }
}
