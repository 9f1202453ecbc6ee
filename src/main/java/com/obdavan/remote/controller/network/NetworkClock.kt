package com.obdavan.remote.controller.network

import app.network.ServerClock
import java.time.Instant

/** The clock that grant expiry is measured on: the server-corrected time of app.network.ServerClock. */
object NetworkClock {
    fun now2(): Instant = ServerClock.now()
}
