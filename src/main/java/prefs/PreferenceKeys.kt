package prefs

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey

/** DataStore keys that IconDrawer's edit kind writes. */
object PreferenceKeys {
    /** The stored Long value; the key's name is a guess (the first commit names only the field). */
    val savedValue: Preferences.Key<Long> = longPreferencesKey("saved_value")
}
