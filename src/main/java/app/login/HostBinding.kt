/*
 * Pairs a host's binding code with its fingerprint as an immutable value.
 */
package app.login

data class HostBinding(val bindingCode: String, val fingerprint: String)
