/*
 * Keeps one command book in memory and mirrors it to a JSON file. The constructor loads and
 * sanitizes the file once. After that, update applies a transform and writes the result, and
 * current reads the in-memory copy; both hold the same lock. Load failures fall back to the
 * default book, and save failures are silently dropped.
 */
package com.obdavan.remote.controller.terminal

import kotlinx.serialization.json.Json
import java.io.File

class TerminalCommandBookStore(private val file: File) {
    private val lock = Any()
    private var data: TerminalCommandBookData = load()

    /**
     * A null from transform means no change, so nothing is stored or written and false is
     * returned. Saving inside the lock keeps file writes in update order.
     */
    fun update(transform: (TerminalCommandBookData) -> TerminalCommandBookData?): Boolean = synchronized(lock) {
        val updated = transform(data) ?: return false
        data = updated
        save(updated)
        true
    }

    /** The commands as they stand now (the command book sheet shows them). */
    val current: TerminalCommandBookData get() = synchronized(lock) { data }

    private fun load(): TerminalCommandBookData = runCatching {
        // A missing file, or one over 512 KiB, yields the default book without parsing.
        if (!file.isFile || file.length() > 512 * 1024) return@runCatching TerminalCommandBookData()
        val value = json.decodeFromString(TerminalCommandBookData.serializer(), file.readText(Charsets.UTF_8))
        // Any other version throws, and getOrElse turns that into the default book.
        require(value.version == 1)
        // Stored data is re-filtered on load: snippets are filtered, deduplicated and capped at
        // 24. At most 50 sessions with non-blank ids up to 128 chars are kept, each with up to 30
        // distinct filtered commands.
        value.copy(
            snippets = value.snippets.mapNotNull { filterCommand(it) }.distinct().take(24),
            history = value.history.entries
                .filter { it.key.isNotBlank() && it.key.length <= 128 }
                .take(50)
                .associate { (sessionId, commands) ->
                    sessionId to commands.mapNotNull { filterCommand(it) }.distinct().take(30)
                }
        )
    }.getOrElse {
        TerminalCommandBookData()
    }

    private fun save(value: TerminalCommandBookData) {
        runCatching {
            file.parentFile?.mkdirs()
            // The book is written to a sibling .tmp file, then renamed over the target. If the
            // rename fails, the target is deleted and the rename retried.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(TerminalCommandBookData.serializer(), value), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    companion object {
        val defaultCommands = listOf("claude", "codex", "git status", "git diff", "npm run dev", "/compact")
        private val sensitivePattern = Regex("(?i)password|passphrase|passcode|密码|口令|token:")
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = false
        }

        // Returns the trimmed command, or null for blank ones and ones that look like they carry a secret.
        fun filterCommand(command: String): String? {
            val trimmed = command.trim()
            if (trimmed.isEmpty() || sensitivePattern.containsMatchIn(trimmed)) return null
            return trimmed
        }
    }
}
