package app.remote.ui

import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.session.ConnectionHelper
import app.session.ConnectionNetworkSnapshot
import app.session.MediaPanelStatus
import app.session.StreamLimits
import app.session.textOrPlaceholder
import app.ui.ThemeColors
import java.util.Locale

@Composable
fun StreamStatsSection(
    snapshot: ConnectionNetworkSnapshot?,
    showDiagnostics: Boolean = remember { ConnectionHelper.diagnosticsEnabled() },
    transport: LabelProvider = ConnectionHelper.activeTransportLabel(LocalContext.current),
) {
    // The expanded state is local, so it resets to collapsed when this section leaves composition.
    var showDetails by remember { mutableStateOf(false) }
    val title =
        if (showDetails) {
            resolveText(ResourceString(2131689880))
        } else {
            resolveText(ResourceString(2131690126))
        }
    // Tapping the header toggles the details and swaps the title.
    SectionHeaderRow(title) { showDetails = !showDetails }

    if (showDetails) {
        val host = snapshot?.host
        val applied = host?.state?.applied
        // Applied dimensions win. Media status dimensions are used only when the applied ones
        // cannot be formatted.
        val streamResolution =
            ConnectionHelper.formatResolution(
                applied?.width?.toDouble(),
                applied?.height?.toDouble(),
            ) ?: ConnectionHelper.formatResolution(
                snapshot?.mediaStatus?.width,
                snapshot?.mediaStatus?.height,
            )
        val codec = ConnectionHelper.formatCodec(snapshot?.codec, applied?.codec)
        // Resolution and codec share one row as "resolution · codec". With only a codec, the row
        // switches to the codec label.
        val resolutionDetails: Pair<LabelProvider, LabelProvider>? =
            if (streamResolution != null) {
                ConnectionHelper.resolutionLabel to
                    LiteralText(if (codec != null) "$streamResolution \u00b7 $codec" else streamResolution)
            } else if (codec != null) {
                ConnectionHelper.codecLabel to LiteralText(codec)
            } else {
                null
            }

        // Durations under one second give a null value, which drops the row below.
        val durationRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.durationLabel to
                snapshot
                    ?.elapsedMs
                    ?.takeIf { it >= 1000L }
                    ?.let { LiteralText(ConnectionNetworkSnapshot.formatTransportDuration(it)) }

        // A null snapshot or an unknown protocol yields null, so no connection row is shown. For
        // "relay", the native relay label is preferred over the generic one.
        val connectionRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.joinedPaths to
                when (snapshot?.protocol) {
                    "direct" ->
                        if (snapshot?.networkScope == "lan") {
                            ConnectionHelper.lanMode
                        } else {
                            ConnectionHelper.directMode
                        }

                    "relay" ->
                        ConnectionHelper.displayedNativeRelay(null)
                            ?: ConnectionHelper.relayMode

                    else -> null
                }

        // Non-finite rates and rates above 240 are dropped. Rounding turns 59.6 into "60".
        val fpsRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.fpsLabel to
                ConnectionHelper.finiteOrNull(snapshot?.fps)
                    ?.takeIf { it <= 240.0 }
                    ?.let { LiteralText(Math.round(it).toString()) }

        // The effective frame rate is the lowest of the controller, negotiated and encoder limits.
        val targetFps = applied?.targetFps
        val frameRateLimit: LabelProvider? =
            if (host != null && targetFps != null) {
                val controller = host.controller
                val state = host.state
                // Controller maxFps takes precedence over the negotiated maxFps rather than being
                // compared with it, and targetFps is used only when neither exists. The encoder
                // limit can then only lower the value. For example, controller 60 and encoder 45
                // give 45.
                var effectiveFps = controller?.maxFps ?: state.negotiated?.maxFps ?: targetFps
                state.encoderLimit?.let { effectiveFps = minOf(effectiveFps, it.maxFps) }
                // Filtering reasonOrder fixes the display order and collapses a reason reported by
                // both controller and host into one entry. Reasons not listed in reasonOrder never
                // appear.
                val reasons =
                    StreamLimits.reasonOrder.filter { reason ->
                        (controller?.limitReasons ?: emptyList()).plus(state.limitReasons).contains(reason)
                    }
                // These are read once so each display reason can pick between the Hz variant and
                // the generic text. toInt truncates, so 59.94 is shown as 59.
                val hostDisplayHz = state.hostDisplay.displayHz
                val controllerDisplayHz = controller?.displayHz
                // When the target is at or above the effective limit, only the target is shown.
                // For example, target 30 with effective 60 gives the capped text with (60, 30).
                if (targetFps >= effectiveFps) {
                    ResourceString(2131689902, listOf(targetFps))
                } else {
                    val capped = ResourceString(2131690360, listOf(effectiveFps, targetFps))
                    if (reasons.isEmpty()) {
                        capped
                    } else {
                        val reasonTexts =
                            reasons.map { reason ->
                                when (reason) {
                                    "thermal" -> ResourceString(2131690392)
                                    "controller-decoder" -> ResourceString(2131690380)
                                    "controller-display" ->
                                        if (controllerDisplayHz != null) {
                                            ResourceString(2131690381, listOf(controllerDisplayHz.toInt()))
                                        } else {
                                            ResourceString(2131690382)
                                        }

                                    "plan" -> ResourceString(2131690388)
                                    "codec" -> ResourceString(2131690378)
                                    "relay" -> ResourceString(2131690390)
                                    "controller-performance" -> ResourceString(2131690383)
                                    "host-performance" -> ResourceString(2131690387)
                                    "host-display" ->
                                        if (hostDisplayHz != null) {
                                            ResourceString(2131690384, listOf(hostDisplayHz.toInt()))
                                        } else {
                                            ResourceString(2131690385)
                                        }

                                    "congestion" -> ResourceString(2131690379)
                                    "host-encoder" -> ResourceString(2131690386)
                                    else -> ResourceString(2131690389)
                                }
                            }
                        // The capped text and the joined reason list are combined into one value.
                        // When there are no reasons, the capped text is shown alone.
                        ResourceString(
                            2131690361,
                            listOf<LabelProvider>(capped, JoinedParts(2131690391, reasonTexts)),
                        )
                    }
                }
            } else {
                null
            }
        val frameRateRow: Pair<LabelProvider, LabelProvider?> = ConnectionHelper.frameRateLimitLabel to frameRateLimit

        val bitrateRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.bitrateLabel to
                ConnectionHelper.finiteOrNull(snapshot?.bitrate)
                    ?.let { ConnectionNetworkSnapshot.formatBitrate(it) }
                    ?.let { LiteralText(it) }
        val latencyRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.latencyLabel to
                ConnectionHelper.formatLatency(snapshot?.rttMs)?.let { LiteralText(it) }
        val jitterRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.jitterLabel to
                ConnectionHelper.formatJitter(snapshot?.jitterMs)?.let { LiteralText(it) }
        val packetLossRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.packetLossLabel to
                ConnectionHelper.formatPacketLoss(snapshot?.packetLossPercent)?.let { LiteralText(it) }
        // The label comes from resolutionDetails so a codec-only value is shown under the codec
        // label.
        val resolutionRow: Pair<LabelProvider, LabelProvider?> =
            (resolutionDetails?.first ?: ConnectionHelper.resolutionLabel) to resolutionDetails?.second

        val bitrateKbps = applied?.bitrateKbps
        val bitrateLimit: LabelProvider? =
            if (host != null && bitrateKbps != null) {
                // Only host-side reasons are checked here; a controller "relay" reason does not
                // add the suffix.
                val relayed = host.state.limitReasons.contains("relay")
                // kbps is truncated to an Int before formatting.
                val limit = ResourceString(2131690368, listOf(StreamLimits.formatBitrate(bitrateKbps.toInt())))
                if (relayed) {
                    ResourceString(2131690361, listOf(limit, ResourceString(2131690390)))
                } else {
                    limit
                }
            } else {
                null
            }
        val bitrateLimitRow: Pair<LabelProvider, LabelProvider?> = ConnectionHelper.bitrateLimitLabel to bitrateLimit
        val transportRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.transportLabel to ConnectionHelper.displayedNativeRelay(transport)

        // Rows without a value are left out.
        val rows: List<Pair<LabelProvider, LabelProvider>> =
            listOf(
                durationRow,
                connectionRow,
                fpsRow,
                frameRateRow,
                bitrateRow,
                latencyRow,
                jitterRow,
                packetLossRow,
                resolutionRow,
                bitrateLimitRow,
                transportRow,
            ).mapNotNull { (label, value) -> value?.let { label to it } }

        // The empty-stats text appears only when diagnostics are off. With diagnostics on, the
        // diagnostics block follows instead.
        if (rows.isEmpty() && !showDiagnostics) {
            Text(
                text = resolveText(ConnectionHelper.noStatsText),
                modifier = androidx.compose.foundation.layout.d_2.a.padding(horizontal = contentPadding, vertical = 5.dp),
                color = ThemeColors.mutedText,
                fontSize = 13.sp,
            )
        }
        DetailRows(rows)
        // Everything below is diagnostics-only.
        if (!showDiagnostics) return

        // Top padding shrinks when no summary rows sit above the title.
        Text(
            text = resolveText(ConnectionHelper.diagnosticsTitle),
            modifier =
                androidx.compose.foundation.layout.d_2.a
                    .padding(horizontal = contentPadding)
                    .padding(top = if (rows.isEmpty()) 5.dp else 13.dp, bottom = 5.dp),
            color = ThemeColors.mutedText,
            fontSize = 12.sp,
            fontWeight = o1.k_2.d,
        )

        // A missing snapshot still renders the full diagnostics table, using default values.
        val stats = snapshot ?: ConnectionNetworkSnapshot()
        val sessionRows: List<Pair<LabelProvider, LabelProvider>> =
            listOf(ResourceString(2131690054) to stats.statusLabel()) +
                listOf(
                    ResourceString(2131690048) to
                        ResourceString(
                            2131690046,
                            listOf(
                                textOrPlaceholder(2131690060, ConnectionNetworkSnapshot.formatBitrate(stats.bitrate)),
                                textOrPlaceholder(2131690060, ConnectionNetworkSnapshot.formatBitrate(stats.targetBitrate)),
                            ),
                        ),
                    ResourceString(2131690055) to
                        textOrPlaceholder(2131690060, stats.rttMs?.let { "${it.toDouble().toInt()} ms" }),
                    ResourceString(2131690031) to
                        ResourceString(
                            2131690046,
                            listOf(
                                stats.fps?.let { ResourceString(2131690033, listOf(it.toDouble().toInt())) }
                                    ?: ResourceString(2131690060),
                                textOrPlaceholder(
                                    2131690060,
                                    stats.packetLossPercent?.let {
                                        // Locale.ROOT keeps a dot as the decimal separator on
                                        // every device locale, so 2.34 becomes "2.3%".
                                        String.format(Locale.ROOT, "%.1f%%", it.toDouble())
                                    },
                                ),
                            ),
                        ),
                    ConnectionHelper.durationLabel to
                        LiteralText(ConnectionNetworkSnapshot.formatTransportDuration(stats.elapsedMs)),
                    ResourceString(2131690051) to
                        LiteralText(ConnectionNetworkSnapshot.formatTransportDuration(stats.activeMs)),
                    ResourceString(2131690030) to
                        textOrPlaceholder(
                            2131690045,
                            stats.idleMs?.let { ConnectionNetworkSnapshot.formatTransportDuration(it.toLong()) },
                        ),
                    ResourceString(2131690009) to textOrPlaceholder(2131690060, stats.codec),
                )

        // Candidate labels switch on the relayed flags, which count as false when there is no
        // snapshot.
        val clientRows: List<Pair<LabelProvider, LabelProvider>> =
            sessionRows +
                listOf(
                    ResourceString(
                        if (snapshot != null && snapshot.localCandidateRelayed) 2131690013 else 2131690012,
                    ) to textOrPlaceholder(2131690059, snapshot?.localCandidate),
                    ResourceString(
                        if (snapshot != null && snapshot.remoteCandidateRelayed) 2131690036 else 2131690035,
                    ) to textOrPlaceholder(2131690059, snapshot?.remoteCandidate),
                    ResourceString(2131690008) to LiteralText("1.0.38 (292)"),
                    ResourceString(2131690007) to LiteralText("Android ${Build.VERSION.RELEASE}"),
                    ResourceString(2131690014) to textOrPlaceholder(2131690060, snapshot?.decoderName),
                    ResourceString(2131690037) to
                        ResourceString(
                            when (snapshot?.hardwareDecoding) {
                                // Hardware decoding is three-state; null shows the placeholder
                                // resource instead of yes or no.
                                true -> 2131690015
                                false -> 2131690016
                                null -> 2131690060
                            },
                        ),
                    ResourceString(2131690043) to ResourceString(2131690060),
                    ResourceString(2131690049) to
                        textOrPlaceholder(2131690060, snapshot?.jitterMs?.let { "${it.toDouble().toInt()} ms" }),
                )

        // Without a snapshot, the host rows read from the empty media status.
        val media = snapshot?.mediaStatus ?: MediaPanelStatus.EMPTY
        val width = media.width
        val height = media.height
        val hostRows: List<Pair<LabelProvider, LabelProvider>> =
            clientRows +
                listOf(
                    ResourceString(2131690027) to
                        textOrPlaceholder(
                            2131690060,
                            when (media.encoder) {
                                "mf-d3d11-h264" -> "Media Foundation / D3D11"
                                "videotoolbox" -> "VideoToolbox"
                                else -> null
                            },
                        ),
                    ResourceString(2131690038) to
                        ResourceString(
                            when (media.hardwareEncoding) {
                                true -> 2131690028
                                false -> 2131690029
                                null -> 2131690060
                            },
                        ),
                    ResourceString(2131690004) to
                        textOrPlaceholder(
                            2131690060,
                            when (media.captureApi) {
                                "dxgi" -> "DXGI"
                                "wgc" -> "Windows Graphics Capture"
                                "sck" -> "ScreenCaptureKit"
                                else -> null
                            },
                        ),
                    ResourceString(2131690053) to
                        textOrPlaceholder(
                            2131690060,
                            if (width != null && height != null && width > 0.0 && height > 0.0) {
                                "${width.toInt()} \u00d7 ${height.toInt()}"
                            } else {
                                null
                            },
                        ),
                    ResourceString(2131690026) to MediaPanelStatus.statText(media.captureStats),
                    ResourceString(2131690047) to MediaPanelStatus.statText(media.encodeStats),
                    ResourceString(2131690005) to MediaPanelStatus.statText(media.pacingStats),
                )
        // Host rows already include the session and client rows, so this one call renders the
        // whole diagnostics table.
        DetailRows(hostRows)
    }
}
