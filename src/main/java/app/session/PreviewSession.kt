/*
 * Wraps a preview channel that rides on the controller's media source and is tied to one Permit
 * and one request id. Commands go through sendCommand, which checks before and after dispatch that
 * the permit is still the active handle. listPorts and getStatus each send an op request through
 * it and validate the response field by field, throwing an invalid-response IllegalStateException
 * on any malformed field.
 */
package app.session

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PreviewSession(
    private val controller: SessionController,
    private val permit: Permit,
    private val requestId: String,
    private val onCancel: () -> Any?
) {
    suspend fun runWithCleanup() {
        try {
            // onCancel runs in finally, so it fires even when closeSession throws.
            controller.closeSession(requestId)
        } finally {
            onCancel()
        }
    }

    fun isPreviewCurrent(): Boolean {
        if (controller.getActiveHandle() !== permit || !Permit.isExpired(permit) || !controller.requireMediaSource().terminalMode) return false
        val state = controller.requireMediaSource().sessionStateFlow.value
        return state.error == null && state.generation == permit.binding.generation && state.transportConnected && state.controlOpen
    }

    suspend fun listPorts(): PreviewPortList {
        val listIntent = buildJsonObject { put("op", "list") }
        val response = sendCommand(listIntent)
        // enabled must be a JSON boolean literal; a quoted "true" is rejected by the isString
        // check.
        val isEnabled = (response["enabled"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalStateException("preview-list-invalid")
        val portsArray = response["ports"] as? JsonArray ?: throw IllegalStateException("preview-list-invalid")
        val previewPorts = ArrayList<PreviewPort>(portsArray.size)
        for (portNode in portsArray) {
            val jsonObject = portNode as? JsonObject ?: throw IllegalStateException("preview-list-invalid")
            // The long must survive the round trip to Int: 4294967376 becomes 80 via toInt, 80
            // differs from the original, so it is rejected before isValidPort runs.
            val portValue = PreviewMessages.asLong(jsonObject["port"])
                ?.let { v -> v.toInt().takeIf { it.toLong() == v && PreviewMessages.isValidPort(it) } }
                ?: throw IllegalStateException("preview-list-invalid")
            val processValue = (jsonObject["process"] as? JsonPrimitive)?.takeIf { it.isString }?.let { it.content }
                ?: throw IllegalStateException("preview-list-invalid")
            // hint may be absent, but if present it must be a string; after sanitizing, an empty
            // hint becomes null.
            val hintValue = jsonObject["hint"]?.let {
                ((it as? JsonPrimitive)?.takeIf { it.isString }?.let { it.content }
                    ?: throw IllegalStateException("preview-list-invalid"))
            }
            previewPorts.add(
                PreviewPort(
                    portValue,
                    PreviewMessages.sanitize(processValue),
                    hintValue?.let(PreviewMessages::sanitize)?.takeIf { it.isNotEmpty() })
            )
        }
        // distinctBy keeps the first entry for each port, then sorting by StreamIdComparator and
        // truncation to 20 follow in that order, so which 20 survive depends on the comparator.
        val deduplicatedPorts = previewPorts.distinctBy { it.port }.sortedWith(StreamIdComparator()).take(20)
        // Ports are parsed and validated even when preview is disabled, so a malformed list still
        // fails; a disabled preview reports an empty list.
        val finalPorts = if (isEnabled) deduplicatedPorts else emptyList()
        return PreviewPortList(finalPorts, isEnabled)
    }

    suspend fun sendCommand(command: JsonObject): JsonObject {
        try {
            if (!isPreviewCurrent()) {
                throw IllegalStateException("preview-transport-retired")
            }
            val response =
                controller.requireMediaSource().dispatchRequest(permit, "preview", command, null)
            // The handle is checked again after the await, since the permit may stop being the
            // active handle while the request is in flight.
            if (controller.getActiveHandle() !== permit) {
                throw IllegalStateException("preview-transport-retired")
            }
            return response
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Once this request id is listed as replaced, any failure, including the
            // retired-transport errors above, is reported as PreviewReplacedException;
            // cancellation passes through unchanged.
            if (controller.replacedPreviews.contains(requestId)) throw PreviewReplacedException()
            throw t
        }
    }

    suspend fun getStatus(): PreviewStatus {
        val statusIntent = buildJsonObject { put("op", "status") }
        val response = sendCommand(statusIntent)
        val isEnabled =
            (response["enabled"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
                ?: throw IllegalStateException("preview-status-invalid")
        val routeValue =
            (response["route"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.let { if (it.content in setOf("direct", "relay", "unknown")) it.content else null }
                ?: throw IllegalStateException("preview-status-invalid")
        val relayUsedBytes =
            PreviewMessages.asLong(response["relayUsedBytes"])?.takeIf { it >= 0 }
                ?: throw IllegalStateException("preview-status-invalid")
        val relayBudgetBytes =
            PreviewMessages.asLong(response["relayBudgetBytes"])?.takeIf { it >= 0 }
                ?: throw IllegalStateException("preview-status-invalid")
        // streams is bounded to 0..1000 before toInt, so the conversion cannot wrap.
        val activeStreams =
            PreviewMessages.asLong(response["streams"])?.takeIf { it in 0L..1000L }
                ?: throw IllegalStateException("preview-status-invalid")
        return PreviewStatus(
            isEnabled,
            routeValue,
            relayUsedBytes,
            relayBudgetBytes,
            activeStreams.toInt()
        )
    }
}
