/*
 * Defines three suspend tasks bound to a RemoteSession. Two of them post an empty JSON object to
 * input endpoints on the LAN service, using the LAN session's token. The third fetches a public
 * metrics snapshot and rejects any response that fails range or format checks. Each task throws
 * instead of returning partial data when a precondition fails.
 */
package remote.session

import com.obdavan.remote.controller.remote.RemoteMetricsResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class RemoteControlPollTask(
    private val controller: RemoteSession
) : suspend () -> Unit {
    override suspend fun invoke() {
        // An empty map serializes to "{}", and the endpoint path alone carries the request.
        val body = LinkedHashMap<String, JsonElement>()
        val lan = controller.requireLanSession()
        controller.config.postJson(
            lan.remoteServiceUrl,
            "/v1/remote/input/release-keys",
            requireNotNull(lan.token) { "局域网会话令牌不可用" },
            JsonObject(body)
        )
    }
}

internal class RemoteMetricsSnapshotTask(
    private val controller: RemoteSession
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Only public sessions with the visual.view capability may read metrics, and both checks
        // run before any request is made.
        require(controller.state.value.transport == "public") { "当前不是公网会话" }
        require("visual.view" in controller.allowedCapabilities) { "公网会话没有状态读取权限" }
        val response = controller.messageCodec.decodeFromJsonElement(
            RemoteMetricsResponse.serializer(),
            controller.requestPublicService("metrics.snapshot")
        )
        // Only protocol version 5 is accepted, so a host on any other version fails here.
        require(response.protocolVersion == 5) { "Host性能协议版本不兼容" }
        val metrics = response.metrics
        // The range is inclusive, so 100.0 passes and 100.1 fails.
        require(metrics.cpuPercent in 0.0..100.0) { "Host CPU数据无效" }
        require(metrics.memoryPercent in 0.0..100.0 && metrics.memoryTotalBytes > 0) {
            "Host内存数据无效"
        }
        // The usage section is optional, and when it is null these checks are skipped.
        response.codexUsage?.let { usage ->
            require(usage.status in setOf("available", "stale", "not-found", "unavailable")) { "Host Codex用量状态无效" }
            // Primary and secondary windows are each optional, and every window that is present is
            // checked.
            listOfNotNull(usage.primary, usage.secondary).forEach { window ->
                require(
                    window.usedPercent in 0.0..100.0 &&
                        window.remainingPercent in 0.0..100.0 &&
                        window.windowMinutes > 0 &&
                        window.resetsAt > 0
                ) { "Host Codex窗口无效" }
            }
        }
        response.taskActivity?.let { activity ->
            require(
                activity.status in setOf("idle", "running", "waiting", "completed", "failed", "cancelled", "unavailable") &&
                    activity.recent.size <= 16
            ) { "Host任务状态无效" }
            // The active event, if any, is checked together with the at most 16 recent ones.
            val events = listOfNotNull(activity.active) + activity.recent
            events.forEach { event ->
                require(
                    event.id.matches(Regex("^[A-Za-z0-9_.:-]{1,160}$")) &&
                        event.status in setOf("running", "waiting", "completed", "failed", "cancelled") &&
                        event.source == "codex-session-events" &&
                        !event.sensitive &&
                        event.summary.length <= 160 &&
                        event.evidence.size <= 8 &&
                        event.evidence.all { entry -> entry.length <= 240 }
                ) { "Host任务摘要无效" }
            }
        }
        // The validated response is returned as Any?, matching the task's function type.
        return response
    }
}

internal class RemoteKeyboardHeartbeatTask(
    private val controller: RemoteSession
) : suspend () -> Unit {
    override suspend fun invoke() {
        val body = LinkedHashMap<String, JsonElement>()
        val lan = controller.requireLanSession()
        controller.config.postJson(
            lan.remoteServiceUrl,
            "/v1/remote/input/keyboard-heartbeat",
            requireNotNull(lan.token) { "局域网会话令牌不可用" },
            JsonObject(body)
        )
    }
}
