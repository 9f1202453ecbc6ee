package app.session;

import java.util.Comparator;

public final class StreamIdComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        // Orders by port; elements that are not PreviewPort throw ClassCastException.
        return Integer.compare(((PreviewPort) t).getPort(), ((PreviewPort) t2).getPort());
    }
}
