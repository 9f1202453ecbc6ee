/*
 * Argument exception keeping the code as property and message.
 */
package app.commerce

class InvalidReferralCodeException(val code: String) : IllegalArgumentException(code)
