/*
 * Listens for shared-preference changes and sets themeState.value to "system" on every change,
 * whatever the key or the stored value.
 */
package app.remote.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class ThemePreferenceListener(
    private val context: Context,
    private val themeState: MutableState<String>,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences,
        key: String?,
    ) {
        themeState.value = "system"
    }
}
