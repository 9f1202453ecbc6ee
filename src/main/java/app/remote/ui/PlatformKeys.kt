/*
 * Maps a free-form target platform string to keyboard shortcut choices and capability checks. Mac
 * names drop MetaLeft combinations, and Windows names map to the MetaLeft shortcut.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import java.util.Locale

object PlatformKeys {

    val macKey = ResourceString(R.string.account_keys_mac)

    val metaLeftKey = RemoteDesktopShortcut(setOf("MetaLeft"))

    /**
     * For a Mac target, removes every combination that uses MetaLeft. Any other platform gets the
     * full registry list.
     */
    fun withoutMetaLeft(targetPlatform: String?): List<Combination> {
        return if (isMac(targetPlatform)) {
            ShortcutRegistry.combinations.filter { "MetaLeft" !in it.modifiers }
        } else {
            ShortcutRegistry.combinations
        }
    }

    fun isSupported(supported: Boolean): Boolean {
        if (supported) {
            return true
        }
        return false
    }

    fun macLabel(): ResourceString = macKey

    /**
     * Trims and lowercases with Locale.ROOT, so " MacOS " matches, while null or any other name
     * gives false.
     */
    fun isMac(targetPlatform: String?): Boolean {
        return when (targetPlatform?.trim()?.lowercase(Locale.ROOT)) {
            "darwin", "mac", "macos" -> true
            else -> false
        }
    }

    fun forWindows(targetPlatform: String?): RemoteDesktopShortcut? {
        return when (targetPlatform?.trim()?.lowercase(Locale.ROOT)) {
            "windows", "win32" -> metaLeftKey
            else -> null
        }
    }

    /**
     * True only for a Windows name, with support enabled and the input.control capability granted.
     */
    fun isInputControlGranted(
        os: String?,
        supported: Boolean,
        grantedCapabilities: Collection<String>,
    ): Boolean {
        return forWindows(os) != null && supported && "input.control" in grantedCapabilities
    }
}
