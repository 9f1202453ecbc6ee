package app.remote.ui

import com.obdavan.remote.controller.R

/** Shown instead of a sign-in error when the phone's clock is a minute or more off the server's. */
object ClockMessages {
    val clockSkew = ResourceString(R.string.clock_skew)
}
