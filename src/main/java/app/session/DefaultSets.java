/*
 * Returns the shared default set held in SessionSets.defaults, as a raw Set.
 */
package app.session;

import androidx.annotation.NonNull;

import java.util.Set;

public final class DefaultSets {
    @NonNull
    public static Set defaultSet() {
        return SessionSets.defaults;
    }
}
