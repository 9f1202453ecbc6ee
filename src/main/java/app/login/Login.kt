/*
 * Wraps a single login identifier as a value with data-class equality.
 */
package app.login

data class Login(val loginId: String)
