package app.remote.common

import app.remote.ui.ResourceText
import com.obdavan.remote.controller.R

/** Texts several screens share. */
object CommonStrings {
    /** The purchase screen's subtitle while a purchase can start (PaymentSheets.show). */
    val defaultSubtitle = ResourceText(R.string.membership_default_subtitle)
}
