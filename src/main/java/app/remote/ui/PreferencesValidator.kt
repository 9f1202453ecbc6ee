/*
 * Checks a ControllerPreferences value against fixed limits and returns a normalized copy,
 * throwing IllegalArgumentException with a short key at the first rule that fails. Aliases and
 * quick-reply labels and texts are trimmed before their lengths are checked, and a quick-reply
 * list that matches a stock list is swapped for another stock list.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerPreferences
import com.obdavan.remote.controller.remote.QuickReplyPreset
import remote.session.QuickReplyPresets as QuickReplyDefaults

object PreferencesValidator {
    fun validatePreferences(value: ControllerPreferences): ControllerPreferences {
        require(value.schemaVersion == 1) { "preferences-schema" }
        require(value.videoQuality in setOf("auto", "smooth", "clear")) { "preferences-quality" }
        require(value.preferredFps in setOf(15, 30, 60)) { "preferences-fps" }
        // Capped at 256 entries before any entry is examined.
        require(value.deviceAliases.size <= 256) { "preferences-alias-count" }
        val aliases = linkedMapOf<String, String>()
        for ((deviceId, rawAlias) in value.deviceAliases) {
            require(deviceId.matches(DEVICE_ID_PATTERN)) { "preferences-alias-device" }
            // A whitespace-only alias trims to empty and fails the 1..64 check; the trimmed alias
            // is what is kept.
            val alias = rawAlias.trim()
            require(alias.length in 1..64) { "preferences-alias" }
            aliases[deviceId] = alias
        }
        require(value.remoteOperationModes.size <= 512) { "preferences-operation-mode" }
        for ((deviceId, mode) in value.remoteOperationModes) {
            // These keys must be 64 lowercase hex characters, not DEVICE_ID_PATTERN; the entries
            // are checked but copied through unchanged.
            require(deviceId.matches(Regex("^[a-f0-9]{64}$")) && mode in setOf("touch", "pointer")) {
                "preferences-operation-mode"
            }
        }
        // At most 16 replies.
        require(value.quickReplies.size < 17) { "preferences-reply-count" }
        val replies = ArrayList<QuickReplyPreset>(value.quickReplies.size)
        // Duplicate ids are rejected on the raw list, before any per-reply checks run.
        require(value.quickReplies.map { it.id }.distinct().size == value.quickReplies.size) {
            "preferences-reply-duplicate"
        }
        for (reply in value.quickReplies) {
            require(reply.id.matches(REPLY_ID_PATTERN)) { "preferences-reply-id" }
            val label = reply.label.trim()
            val text = reply.text.trim()
            require(label.length in 1..32) { "preferences-reply-label" }
            require(text.length in 1..1000) { "preferences-reply-text" }
            replies += reply.copy(label = label, text = text)
        }
        require(
            value.transferReceiveTreeUri == null ||
                (
                    value.transferReceiveTreeUri.length <= 2048 &&
                        value.transferReceiveTreeUri.startsWith("content://")
                )
        ) { "preferences-transfer-uri" }
        require(
            value.transferReceiveTreeLabel == null ||
                (value.transferReceiveTreeLabel.isNotBlank() && value.transferReceiveTreeLabel.length <= 128)
        ) { "preferences-transfer-label" }
        // Trimmed replies equal to either stock list become followUpPresets. Otherwise each reply
        // is replaced by its presetLookup entry when one exists, but if that would produce
        // duplicate ids, the trimmed list is kept as it is.
        val normalizedReplies =
            if (replies == QuickReplyDefaults.presets || replies == QuickReplyDefaults.filteredPresets) {
                QuickReplyDefaults.followUpPresets
            } else {
                replies.map { QuickReplyDefaults.presetLookup[it] ?: it }.let { resolved ->
                    if (resolved.map { it.id }.distinct().size == resolved.size) resolved else replies
                }
            }
        // Only aliases and quick replies are rewritten; every other field is passed through as
        // validated.
        return value.copy(deviceAliases = aliases, quickReplies = normalizedReplies)
    }

    /**
     * Requires the prefix "device_" followed by 8 to 80 letters, digits, underscores or hyphens.
     */
    val DEVICE_ID_PATTERN = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    val REPLY_ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,80}$")
}
