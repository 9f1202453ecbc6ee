package app.account

/** A received signal was refused; code is the "public-signal-…" reason. */
class PublicSignalException(val code: String) : IllegalArgumentException(code)
