/*
 * Reads preferences from one file through PreferencesSource while the scope is open, and throws
 * once close has been called. If the file is missing, it reads once more when the file exists by
 * the time of the check, and otherwise returns Preferences(true).
 */
package app.cache

import app.session.Preferences
import app.session.PreferencesSource
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

internal class FileScope(private val file: File) :
    CloseableScope {
    /**
     * Atomic, so a close on one thread is seen by a read on another; only close writes it, and
     * only to true.
     */
    private val closed = AtomicBoolean(
        false,
    )

    suspend fun readFileIfExists(): Preferences {
        return if (closed.get()) {
            throw IllegalStateException("This scope has already been closed.")
        } else {
            try {
                FileInputStream(file).use { input ->
                    PreferencesSource.read(
                        input,
                    )
                }
            } catch (ex: FileNotFoundException) {
                // Retry once if the file exists by now, otherwise fall back to new preferences.
                val numFiles =
                    if (file.exists()) 1 else 0
                if (numFiles != 0) {
                    FileInputStream(file).use { input ->
                        PreferencesSource.read(
                            input,
                        )
                    }
                } else {
                    Preferences(true)
                }
            }
        }
    }

    override fun close() {
        closed.set(true)
    }
}
