package app.remote.ui

import androidx.compose.runtime.MutableState

/**
 * The click actions of the settings page (SettingsScreenContent): each moves the shared [state], the [Screen] on
 * show, to the page its row leads to. Kind 21 is the header's back arrow (to [Screen.ROOT]); 22–25 open the four
 * sub-pages whose titles the rows carry. The root rows open the page that holds their function (a guess: the rows
 * hand on nothing but the page state): sign-out (8) and "account and security" (15) the account page, reminders (14)
 * and "general" (16) the general page, update check (11) and help (17) the about page.
 */
class SettingsStateAction(val kind: Int, val state: MutableState<Any?>) : () -> Unit {
    override fun invoke() {
        state.value = when (kind) {
            8, 15, 22 -> Screen.ACCOUNT
            14, 16, 23 -> Screen.GENERAL
            11, 17, 24 -> Screen.ABOUT
            25 -> Screen.PRIVACY
            else -> Screen.ROOT
        }
    }
}
