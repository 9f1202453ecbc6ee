package app.remote.model

import app.remote.ui.ResourceString

/** The remote drawer's media choices (StreamScreenContent's media page): the options StreamOptionsFactory builds. */
internal typealias StreamConfig = app.remote.ui.RemoteMediaChoices

/** The state of the drawer's sync toggle, as the host reports it (StatusMapper.parseStatus). */
typealias SyncState = app.session.Notice

/** One display of the host: the display page lists them, counting from 1. */
data class DisplayInfo(val id: String, val isPrimary: Boolean, val isActive: Boolean)

/** An available app update, shown as a card on the drawer's main page while [available]. */
data class UpdateState(val available: Boolean = false, val versionName: String? = null)

/** This app's name and version, the drawer's last row. */
data class AppInfo(val name: String, val versionName: String)

/** Labels of the drawer's settings rows. */
object SettingsLabels {
    /** The second toggle row's label, touch feedback (a guess: the first commit names no text for it). */
    val toggleLabel: ResourceString = ResourceString(com.obdavan.remote.controller.R.string.remote_drawer_section_group_content_05b2)
}
