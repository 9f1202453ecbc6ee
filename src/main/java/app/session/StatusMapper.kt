/*
 * Maps session statuses to user-facing messages and decides whether control input is allowed. Also
 * checks a JSON status reply strictly and turns it into a Reply, or null if it is malformed.
 */
package app.session

import app.remote.ui.ResourceString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object StatusMapper {
    val defaultMessage = ResourceString(2131690952)
    val activeMessage = ResourceString(2131690091)
    val errorMessage = ResourceString(2131690090)

    /**
     * View-only mode wins, so control is refused even when input.control is granted.
     */
    fun hasControlPermission(
        permissions: Collection<String>,
        viewOnly: Boolean,
    ): Boolean = !viewOnly && "input.control" in permissions

    fun statusMessage(status: Notice): ResourceString? =
        when (status) {
            Notice.OFF,
            Notice.READY,
            -> null
            Notice.ACTIVE -> activeMessage
            Notice.ERROR -> errorMessage
        }

    fun parseStatus(result: JsonObject): Reply? {
        // The object must have exactly these two keys; a missing or extra key rejects it.
        if (result.keys != setOf("enabled", "status")) return null
        // "enabled" must be a non-string boolean, "status" a string naming a known status
        val enabled = (result["enabled"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: return null
        val statusName = (result["status"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val status =
            Notice.values().firstOrNull { it.wireName == statusName }
                ?: return null
        // The flag must agree with the status: OFF needs false, READY and ACTIVE need true, and
        // ERROR accepts either. For example, enabled true with OFF yields null.
        return if (
            when (status) {
                Notice.OFF -> !enabled
                Notice.READY,
                Notice.ACTIVE,
                -> enabled
                Notice.ERROR -> true
            }
        ) {
            Reply(enabled, status)
        } else {
            null
        }
    }

}
