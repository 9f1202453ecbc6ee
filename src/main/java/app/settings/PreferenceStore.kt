package app.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The string setting that CommandBookAction kind 12 writes into a DataStore edit. Its one caller passes the store
 * only to pick that kind; the key and the write are the companion's.
 */
class PreferenceStore {
    companion object {
        /** The key the value is stored under; the name "value" is a guess (the first commit names only the field). */
        @JvmField
        val valueKey: Preferences.Key<String> = stringPreferencesKey("value")

        /** Writes [value] under [valueKey] in the edit under way. */
        @JvmStatic
        fun applyValue(preferences: MutablePreferences, value: String) {
            preferences[valueKey] = value
        }
    }
}
