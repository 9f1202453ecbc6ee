package app.account

/**
 * Thrown by the account validators and parsers; the short error code is also the message.
 */
class InvalidAccountDataException(val code: String) : IllegalArgumentException(code)
