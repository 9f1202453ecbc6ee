/*
 * A no-argument function that reads one stored string from the given SharedPreferences, with the
 * key chosen by kind. A missing key yields null, the default passed to getString.
 */
package app.commerce;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;

public final class PreferenceReader implements Function0 {
    public final int kind;
    public final SharedPreferences preferences;

    public PreferenceReader(SharedPreferences sharedPreferences, int kind) {
        this.kind = kind;
        this.preferences = sharedPreferences;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reads installation_id; any value other than 0 or 1 falls to the default branch.
        switch (this.kind) {
            case 0:
                return this.preferences.getString("installation_id", (String) null);
            case 1:
                // The stored computer-name map (ReminderComputerNames' "names" key).
                return this.preferences.getString("names", (String) null);
            default:
                // The shown envelope ids (ReminderOpenOnce's "shown-envelope-ids" key).
                return this.preferences.getString("shown-envelope-ids", (String) null);
        }
    }
}
