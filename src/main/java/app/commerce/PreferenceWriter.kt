package app.commerce

import android.content.SharedPreferences

internal class PreferenceWriter(
  private val preferences: SharedPreferences,
  private val kind: Int,
) : (String) -> Any? {
  /** Kind 0 writes the installation id synchronously; other kinds pass the value with the
   * preferences to the reminder helpers. */
  override fun invoke(value: String): Any? = when (kind) {
    0 -> {
      // commit() writes synchronously, so the id is stored before this returns. Its result is
      // discarded.
      preferences.edit().putString("installation_id", value).commit()
      Unit
    }
    // Kind 1 goes here. Every other non-zero kind, negatives included, goes to ReminderOpenOnce.
    1 -> preferences.edit().putString("names", value).apply()
    else -> preferences.edit().putString("shown-envelope-ids", value).apply()
  }
}
