/*
 * Deletes cached JPEG previews (.jpg and .jpg.tmp) from one named cache directory and its direct
 * subdirectories, then tries to remove the emptied directories. Symbolic links are skipped and
 * never followed, and @Synchronized makes calls on the same cleaner run one at a time.
 */
package app.remote.ui

import java.io.File
import java.nio.file.Files

internal class PreviewCacheCleaner(private val cacheDir: File) {
    @Synchronized
    fun clearStalePreviews() {
        // Does nothing unless the directory is named desktop-preview-v1, exists and is a real
        // directory rather than a link.
        if (cacheDir.name != "desktop-preview-v1" || isSymbolicLink(cacheDir) || !cacheDir.exists() || !cacheDir.isDirectory) {
            return
        }
        cacheDir.listFiles().orEmpty().forEach { child ->
            if (isSymbolicLink(child)) return@forEach
            if (child.isDirectory) {
                child.listFiles().orEmpty().forEach { file ->
                    if (!isSymbolicLink(file) && file.isFile && (file.name.endsWith(".jpg") || file.name.endsWith(".jpg.tmp"))) {
                        file.delete()
                    }
                }
                // File.delete fails on a non-empty directory, so leftover files or deeper folders
                // keep this child, and likewise keep cacheDir at the end.
                child.delete()
            } else if (child.isFile && (child.name.endsWith(".jpg") || child.name.endsWith(".jpg.tmp"))) {
                child.delete()
            }
        }
        cacheDir.delete()
    }

    companion object {
        private fun isSymbolicLink(file: File): Boolean = Files.isSymbolicLink(file.toPath())
    }
}
