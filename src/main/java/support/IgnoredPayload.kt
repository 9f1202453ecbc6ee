package support

private val PROBE_PREFIX = "ARC_DISCOVERY_PROBE_V1:".toByteArray(Charsets.UTF_8)

/** True for datagrams that are not host announcements: empty ones and discovery probes (ours echoed back included). */
fun isIgnoredPayload(payload: ByteArray): Boolean =
    payload.isEmpty() ||
        (payload.size >= PROBE_PREFIX.size && PROBE_PREFIX.indices.all { payload[it] == PROBE_PREFIX[it] })
