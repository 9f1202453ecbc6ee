/*
 * Matches a trimmed, lowercased remote OS name against four desktop names; null yields false.
 */
package app.remote.ui

import java.util.Locale

private val desktopOsNames = setOf("windows", "win32", "macos", "darwin")

internal fun isDesktopOs(remoteOs: String?): Boolean {
    val clientOsName = remoteOs?.trim()?.lowercase(Locale.ROOT)

    return clientOsName in desktopOsNames
}
