/*
 * Builds display labels for remote capture sources, picks a default screen source, and re-finds a
 * chosen source after the source list is refreshed. pickCaptureSource sorts through sourceList
 * before choosing, so its result does not depend on the order the host sends. findRefreshedSource
 * tries progressively looser matches. The only shared state is the two constant file-manager
 * tables used by displayName.
 */
package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource

internal object CaptureSourceUtils {
    private val fileManagerNames = setOf("explorer", "explorer.exe", "file explorer", "文件资源管理器", "finder")
    private val fileManagerSuffixes = listOf(
        " - File Explorer",
        " — File Explorer",
        " - 文件资源管理器",
        " — 文件资源管理器",
        " - Finder",
        " — Finder"
    )

    /**
     * Screen sources show their own name, or the app name when the name is blank. File-manager
     * windows show the window title with the manager suffix removed, so "Docs - File Explorer"
     * becomes "Docs". Any other source shows the trimmed app name, or the source name when that is
     * blank.
     */
    fun displayName(source: RemoteCaptureSource): String {
        val appName = source.appName
        val sourceName = source.name
        if (source.sourceKind == "screen") {
            return if (sourceName.isBlank()) appName else sourceName
        }
        val normalizedApp = appName.trim()
        if (normalizedApp.lowercase() in fileManagerNames) {
            var fileName = sourceName.trim()
            // The suffixes are tried in list order on the current string, so a title carrying two
            // of these suffixes can lose both.
            fileManagerSuffixes.forEach { suffix ->
                if (fileName.endsWith(suffix, ignoreCase = true)) {
                    fileName = fileName.dropLast(suffix.length).trim()
                }
            }
            if (fileName.isNotBlank()) return fileName
            return normalizedApp
        }
        return normalizedApp.ifBlank { sourceName }
    }

    /**
     * A single screen is returned even if it is not recommended. Otherwise the result is the last
     * recommended screen in sorted order, or null when there are no screens or none is
     * recommended.
     */
    fun pickCaptureSource(sources: List<RemoteCaptureSource>): RemoteCaptureSource? {
        val screens = sourceList(sources.filter { it.sourceKind == "screen" })
        if (screens.size == 1) return screens.first()
        return screens.filter { it.recommended }.lastOrNull()
    }

    /**
     * Matching first uses the same id. It then falls back to the same kind, group, role and name,
     * and finally to the same kind, group and role. A null source or no match yields null.
     */
    fun findRefreshedSource(source: RemoteCaptureSource?, refreshed: List<RemoteCaptureSource>): RemoteCaptureSource? {
        source ?: return null
        val sameRole = source.windowRole
        val sameWindowGroup = source.appGroupId
        val sameSourceKind = source.sourceKind
        return refreshed.firstOrNull { it.id == source.id }
            ?: refreshed.firstOrNull {
                it.sourceKind == sameSourceKind &&
                    it.appGroupId == sameWindowGroup &&
                    it.windowRole == sameRole &&
                    it.name == source.name
            }
            ?: refreshed.firstOrNull {
                // Requiring a non-blank group stops the loosest match from pairing any two
                // ungrouped sources that merely share kind and role.
                it.sourceKind == sameSourceKind &&
                    it.appGroupId.isNotBlank() &&
                    it.appGroupId == sameWindowGroup &&
                    it.windowRole == sameRole
            }
    }

    fun sourceList(sources: List<RemoteCaptureSource>): List<RemoteCaptureSource> {
        return sources.sortedWith(
            compareBy<RemoteCaptureSource> { it.sourceKind }.thenBy { it.appName }.thenBy { it.name }
        )
    }
}
