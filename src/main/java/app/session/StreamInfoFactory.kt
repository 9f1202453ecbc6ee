/*
 * Assembles a SessionQualityReport from raw session values, nulling metrics outside plausible
 * ranges and mapping unrecognized device or connection labels to "unknown"; a non-null cacheSource
 * adds a start-source tag.
 */
package app.session

object StreamInfoFactory {
    fun buildStreamInfo(fps: Int, keyHandle: Int, device: String?, networkType: String, connType: String?, bitrate: Int?, loadingSince: Long, deadlineMs: Long, metrics: SessionQualityMetrics, extras: SessionEndReason, cacheSource: StartSource?): SessionQualityReport {
        val appVer = SessionQualityReport.versionPattern.find("1.0.38")?.value ?: "0.0.0"
        // An fps outside 1..9999999, including zero or negative, is reported as null.
        val safeFps = if (fps in 1..9999999) fps else null
        // A negative keyHandle becomes null, and any other value passes through unchanged.
        val safeBitrate = if (keyHandle < 0) null else keyHandle
        val safeDuration = run {
            // Elapsed whole seconds, floored at zero and capped at one week; e.g. deadlineMs 5500
            // and loadingSince 1000 give 4.
            val deltaSec = (maxOf(0L, deadlineMs - loadingSince)) / 1000
            if (deltaSec > 604800L) 604800L else deltaSec
        }
        // Time to first frame is kept only when it falls 0..300000 ms after loading started; e.g.
        // a first frame at 2500 with loadingSince 1000 gives 1500.
        val ttffMs = metrics.firstFrameAtMs?.let { rawFirstFrame -> val delta = rawFirstFrame - loadingSince; if (delta in 0.toLong() until 300000L + 1) delta else null }
        val safeRttAvg = metrics.rttAvgMs?.takeIf { v -> v in 0L..30000L }
        val safeRttP90 = metrics.rttP90Ms?.takeIf { v -> v in 0L..30000L }
        val safeFpsAvg = metrics.fpsAvg?.takeIf { v -> v >= 0.0 && v <= 240.0 }
        val safeBitrateAvg = metrics.bitrateKbpsAvg?.takeIf { v -> v in 0L..1000000L }
        val safeLoss = metrics.lossPercent?.takeIf { v -> v >= 0.0 && v <= 100.0 }
        val safeFrameDelay = metrics.frameDelayMsAvg?.takeIf { v -> v in 0L..30000L }
        // Keeps the reported resolutions in resolutionOrder's sequence and drops any not listed
        // there.
        val resolutions = SessionQualityReport.resolutionOrder.filter { it in metrics.resolutions }
        val base = SessionQualityReport(appVer, safeFps, safeBitrate, metrics.route, if (device != null && SessionQualityReport.planTiers.contains(device)) device else "unknown", networkType, if (connType != null && SessionQualityReport.resolutionLabels.contains(connType)) connType else "unknown", if (bitrate != null && NumberUtils.isValidFps(bitrate)) bitrate else null, safeDuration, ttffMs, safeRttAvg, safeRttP90, safeFpsAvg, safeBitrateAvg, safeLoss, safeFrameDelay, resolutions, extras, null)
        if (cacheSource == null) return base
        // A measured first frame forces LIVE; otherwise the earlier of cacheSource and FIRST_FRAME
        // in declaration order is used.
        val minSource = if (ttffMs != null) StartSource.LIVE else minOf(cacheSource, StartSource.FIRST_FRAME)
        return SessionQualityReport(appVer, safeFps, safeBitrate, metrics.route, if (device != null && SessionQualityReport.planTiers.contains(device)) device else "unknown", networkType, if (connType != null && SessionQualityReport.resolutionLabels.contains(connType)) connType else "unknown", if (bitrate != null && NumberUtils.isValidFps(bitrate)) bitrate else null, safeDuration, ttffMs, safeRttAvg, safeRttP90, safeFpsAvg, safeBitrateAvg, safeLoss, safeFrameDelay, resolutions, extras, minSource.tag)
    }
}
