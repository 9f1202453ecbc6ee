/*
 * Pairs an index with a list; the caller's list is kept, not copied.
 */
package app.ui;

import java.util.ArrayList;

public final class IndexedItems {
    public final ArrayList items;
    public final int index;

    public IndexedItems(int id, ArrayList elements) {
        this.items = elements;
        this.index = id;
    }
}
