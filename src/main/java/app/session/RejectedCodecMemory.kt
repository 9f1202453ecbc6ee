/*
 * Remembers rejected codec names as prefixed, lowercased keys in one preference string set, with a
 * lazily loaded in-memory copy.
 */
package app.session

import app.storage.PreferenceStore
import java.util.Locale
import org.webrtc.CodowLowLatencyDecoderFactory

internal class RejectedCodecMemory(val keyPrefix: String, val storage: PreferenceStore) :
    CodowLowLatencyDecoderFactory.HintMemory {

    /** In-memory copy; null = not yet read from storage. */
    @Volatile
    var rejectedCache: Set<String>? = null

    /**
     * Example: prefix "dev" and "H265" give "dev|h265".
     */
    fun keyFor(codecName: String): String = "$keyPrefix|${codecName.lowercase(Locale.ROOT)}"

    fun loadRejected(): Set<String> {
        // Double-checked read: a loaded cache is returned without locking, and only the first load
        // touches storage.
        rejectedCache?.let { return it }
        return synchronized(this) {
            rejectedCache ?: runCatching {
                // A failed read is treated as no rejections and is cached as such.
                storage.prefs.getStringSet("rejected", emptySet())?.toSet().orEmpty()
            }.getOrDefault(emptySet()).also { rejectedCache = it }
        }
    }

    override fun rejected(codecName: String): Boolean = keyFor(codecName) in loadRejected()

    override fun recordRejected(codecName: String) {
        synchronized(this) {
            val updated = loadRejected() + keyFor(codecName)
            // Once the set would exceed 32 keys, further names are not recorded.
            if (updated.size > 32) return
            rejectedCache = updated
            runCatching { storage.prefs.edit().putStringSet("rejected", updated).apply() }
        }
    }
}
