/*
 * Opens the private SharedPreferences file "codow_membership_intro" through the application
 * context. The store keeps only the preferences, not the Context it was given.
 */
package app.remote.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class MembershipIntroStore {
    private static final MembershipIntroCompanion Companion = new MembershipIntroCompanion();
    public final SharedPreferences preferences;

    public MembershipIntroStore(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("codow_membership_intro", Context.MODE_PRIVATE);
        this.preferences = sharedPreferences;
    }
}
