package app.errors

import java.io.IOException

/** A LAN encrypted-channel failure (frame, counter, auth, missing channel); the message is the error code. */
class LanChannelException(val code: String) : IOException(code)
