package app.login

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** Texts of the login screens that are not tied to a platform (see PlatformStrings). */
object LoginStrings {
    val loadingMessage = ResourceString(R.string.item_content_renderer_0614)

    // The outcome of a decision on a scanned login (Approved).
    val approvedBody = ResourceString(R.string.login_approved_body)
    val deniedTitle = ResourceString(R.string.login_denied_title)
    val deniedBody = ResourceString(R.string.login_denied_body)
}
