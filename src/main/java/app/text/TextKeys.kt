package app.text

import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/** Shared dialog texts. */
object TextKeys {
    /** A dialog's message when its caller gives none. A guess: the first commit names no text, so the app's general error text. */
    val defaultMessage: LabelProvider = ResourceString(R.string.remote_error_reference)
}
