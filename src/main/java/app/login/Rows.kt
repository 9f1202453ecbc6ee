/*
 * Holds the device details shown for a request, mixing raw strings with ActionItem text.
 */
package app.login

import app.remote.ui.ActionItem

data class Rows(
    val deviceName: String,
    val system: ActionItem,
    val appVersion: String,
    val network: ActionItem,
    val requestedAt: ActionItem,
)
