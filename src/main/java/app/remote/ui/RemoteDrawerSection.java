package app.remote.ui;

import java.util.List;

/**
 * Value type: two sections are equal when their titles are equal and their entries are equal in
 * order. A null field makes equals and hashCode throw.
 */
public final class RemoteDrawerSection {
    public final ResourceString title;
    public final List entries;

    public RemoteDrawerSection(ResourceString title, List entries) {
        this.title = title;
        this.entries = entries;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof RemoteDrawerSection) && this.title.equals(((RemoteDrawerSection) o).title) && this.entries.equals(((RemoteDrawerSection) o).entries);
    }

    @Override
    public final int hashCode() {
        int result = this.title.hashCode();
        return (result * 31) + this.entries.hashCode();
    }

    @Override
    public final String toString() {
        return "RemoteDrawerSection(title=" + this.title + ", entries=" + this.entries + ")";
    }
}
