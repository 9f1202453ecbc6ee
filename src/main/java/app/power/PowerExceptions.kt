package app.power

/** The host answered that the power action was not carried out. */
class PowerNotExecutedException(message: String = "power-not-executed") : IllegalStateException(message)

/** The permit a power request was sent under is no longer usable; [cause] is the channel failure, if any. */
class PermitException(cause: Throwable?) : IllegalStateException("power-permit", cause)
