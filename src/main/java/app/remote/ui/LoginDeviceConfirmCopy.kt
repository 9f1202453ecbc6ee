/*
 * Groups a resource title, body lines and confirm text for confirmation.
 */
package app.remote.ui

data class LoginDeviceConfirmCopy(
    val title: ResourceText,
    val lines: List<UiText>,
    val confirm: UiText,
)
