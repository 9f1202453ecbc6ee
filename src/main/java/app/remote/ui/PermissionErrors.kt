/*
 * Maps the two known permission reason strings to their ResourceString, and returns null for any
 * other reason or for null.
 */
package app.remote.ui

object PermissionErrors {

    val permissionRequired = ResourceString(2131690078)

    val permissionDenied = ResourceString(2131690077)

    fun errorForReason(reason: String?): ResourceString? =
        if (reason == "permission-required") {
            permissionRequired
        } else if (reason == "permission-denied") {
            permissionDenied
        } else {
            null
        }
}
