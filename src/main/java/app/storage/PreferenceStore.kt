package app.storage

import android.content.SharedPreferences

/** A named SharedPreferences file that a store keeps its records in. */
class PreferenceStore(val prefs: SharedPreferences)
