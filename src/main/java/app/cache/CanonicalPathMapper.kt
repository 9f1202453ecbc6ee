package app.cache

import java.io.File

/** Maps a file to its canonical absolute path. */
object CanonicalPathMapper : (File) -> CanonicalPath {
    override fun invoke(file: File): CanonicalPath {
        // Resolves symlinks and "." or ".." segments, so equal files give equal keys.
        val canonicalPath = file.canonicalFile.absolutePath
        return CanonicalPath(canonicalPath)
    }
}
