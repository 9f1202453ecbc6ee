package app.session;

import app.compat.SharedHelpersKt;
import java.util.Comparator;

public final class StreamIdComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        // Orders by port via compareNullable; elements that are not PreviewPort throw
        // ClassCastException.
        return SharedHelpersKt.compareNullable(((PreviewPort) t).port, ((PreviewPort) t2).port);
    }
}
