/*
 * Builds suspend blocks that turn source replies into applications, an editable flag or an input
 * mode. Each block, only when run, first checks that the controller still holds the permit and
 * that the session state names the same sourceId and sourceEpoch. It then demands an exact key set
 * and exact field types before returning a value. A failed check throws IllegalStateException and
 * a failed require throws IllegalArgumentException, so a stale or malformed reply yields no
 * partial result.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses the application list of a source reply, after making sure the controller
 * still holds [permit] for the same source id and epoch.
 */
internal fun applicationsBlock(
    controller: RemoteSessionController,
    permit: SessionPermit,
    sourceId: String,
    sourceEpoch: Long,
    json: JsonObject,
): suspend CoroutineScope.() -> List<RemoteApplication> = {
    val stateHolder = controller.sessionState
    check(controller.isCurrent(permit) && stateHolder.value.sourceId == sourceId && stateHolder.value.sourceEpoch == sourceEpoch)
    SourceChecks.verifyPrimarySource(json, sourceId, sourceEpoch)
    check(json.keys == setOf("sourceId", "sourceEpoch", "applications"))
    val array = json.getValue("applications").jsonArray
    check(array.size <= 31)
    val list3 = array.map { element ->
        val obj = element.jsonObject
        // Keys must match exactly, so an extra or missing field rejects the whole list, not just
        // this entry.
        check(obj.keys == setOf("id", "name"))
        // getValue cannot miss after the key check; jsonPrimitive throws if the value is an object
        // or array.
        val idPrimitive = obj.getValue("id").jsonPrimitive
        val namePrimitive = obj.getValue("name").jsonPrimitive
        // isString rejects unquoted ids such as 42; names must be non-blank and at most 192
        // characters.
        check(idPrimitive.isString && SourceChecks.appIdPattern.matches(idPrimitive.content) && namePrimitive.isString && !namePrimitive.content.isBlank() && namePrimitive.content.length <= 192)
        // The returned list keeps the order of the array.
        RemoteApplication(idPrimitive.content, namePrimitive.content)
    }
    // Application ids must be unique.
    check(list3.map { it.applicationId }.toSet().size == list3.size)
    list3
}

/** Reads the "editable" flag of a source reply for the current source state. */
internal fun editableBlock(
    controller: RemoteSessionController,
    permit: SessionPermit,
    sourceId: String,
    sourceEpoch: Long,
    json: JsonObject,
): suspend CoroutineScope.() -> Boolean = {
    val stateHolder = controller.sessionState
    check(controller.isCurrent(permit) && stateHolder.value.sourceId == sourceId && stateHolder.value.sourceEpoch == sourceEpoch)
    require(json.keys == setOf("sourceId", "sourceEpoch", "editable"))
    require(
        json["sourceEpoch"]?.jsonPrimitive?.isString == false &&
            json["editable"]?.jsonPrimitive?.isString == false &&
            json["sourceId"]?.jsonPrimitive?.content == sourceId &&
            json["sourceEpoch"]?.jsonPrimitive?.longOrNull == sourceEpoch
    )
    requireNotNull(json["editable"]?.jsonPrimitive?.booleanOrNull)
}

/** Reads the input mode of a source reply; secure input is only allowed on the primary screen. */
internal fun inputModeBlock(
    controller: RemoteSessionController,
    permit: SessionPermit,
    sourceId: String,
    sourceEpoch: Long,
    json: JsonObject,
): suspend CoroutineScope.() -> InputPermitContext = {
    val stateHolder = controller.sessionState
    check(controller.isCurrent(permit) && stateHolder.value.sourceId == sourceId && stateHolder.value.sourceEpoch == sourceEpoch)
    require(json.keys == setOf("sourceId", "sourceEpoch", "inputMode"))
    require(
        json["sourceId"]?.jsonPrimitive?.isString == true &&
            json["sourceId"]?.jsonPrimitive?.content == sourceId &&
            json["sourceEpoch"]?.jsonPrimitive?.isString == false &&
            json["sourceEpoch"]?.jsonPrimitive?.longOrNull == sourceEpoch
    )
    require(json["inputMode"]?.jsonPrimitive?.isString == true)
    when (json["inputMode"]?.jsonPrimitive?.content) {
        "standard" -> InputPermitContext.STANDARD
        "secure" -> {
            // Secure input on any other source id throws IllegalArgumentException instead of
            // returning SECURE.
            require(sourceId == "screen:primary")
            InputPermitContext.SECURE
        }

        else -> throw IllegalStateException("kernel-input-context-invalid")
    }
}
