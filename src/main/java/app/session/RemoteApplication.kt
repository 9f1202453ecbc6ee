/*
 * Pairs an application id with its display name as a value.
 */
package app.session

data class RemoteApplication(val applicationId: String, val name: String)
