/*
 * Composables for a remote session screen: a collapsible stream statistics block, label/value
 * lists, a width-fitted title, an anchored action menu popup, and a bottom control panel with
 * quality and privacy controls. The statistics block turns a nullable connection snapshot into
 * label/value pairs of LabelProvider values. It keeps only the pairs that have a value and hands
 * them to DetailRows. When diagnostics are on, it also lists session, client and host details with
 * placeholders. The menu popup pairs a full-height tap target that dismisses it with an animated
 * ActionMenu placed at the container's right edge. The control panel stacks a scrim and a bottom
 * sheet that fade and slide on the same visible flag.
 */
@file:JvmName("AppBarComponents")
@file:JvmMultifileClass

package app.remote.ui

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.PlanCatalog
import app.account.SessionPlanLimits
import app.privacy.PrivacyFilter
import app.privacy.PrivacyMode
import app.privacy.PrivacyOptions
import app.privacy.PrivacyTexts
import app.remote.theme.AppColors
import app.session.ConnectionHelper
import app.session.ConnectionNetworkSnapshot
import app.session.MediaPanelStatus
import app.session.PrivacyScreenState
import app.session.StreamLimits
import app.session.textOrPlaceholder
import app.ui.ThemeColors
import com.obdavan.remote.controller.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shows a header that toggles details; when expanded, it shows stream rows built from the snapshot
 * and, if showDiagnostics is true, a diagnostics list. Values are built as LabelProvider objects
 * (ResourceString with arguments, LiteralText, JoinedParts) and are only turned into text by
 * resolveText or DetailRows. A null snapshot is accepted: most stream rows then drop out, and the
 * diagnostics read from an empty snapshot, so their fields show placeholders.
 */
@Composable
fun StreamStatsSection(
    snapshot: ConnectionNetworkSnapshot?,
    showDiagnostics: Boolean = remember { ConnectionHelper.diagnosticsEnabled() },
    transport: LabelProvider = ConnectionHelper.activeTransportLabel(LocalContext.current),
) {
    // Remembered per composition and starts collapsed, so all row building below runs only while
    // the section is expanded.
    var showDetails by remember { mutableStateOf(false) }
    // The header text switches between two resources depending on whether the details are shown.
    val title =
        if (showDetails) {
            resolveText(ResourceString(2131689880))
        } else {
            resolveText(ResourceString(2131690126))
        }
    // Tapping the header flips showDetails, which shows or hides everything below, including
    // diagnostics.
    SectionHeaderRow(title) { showDetails = !showDetails }

    if (showDetails) {
        // host and applied stay null when the snapshot or host data is missing; every row built
        // from them then yields null and is dropped.
        val host = snapshot?.host
        val applied = host?.state?.applied
        // The applied host size is tried first, converted to Double to match the media status
        // type; only when formatResolution returns null for it is the media status size used.
        val streamResolution =
            ConnectionHelper.formatResolution(
                applied?.width?.toDouble(),
                applied?.height?.toDouble(),
            ) ?: ConnectionHelper.formatResolution(
                snapshot?.mediaStatus?.width,
                snapshot?.mediaStatus?.height,
            )
        // Both the snapshot codec and the applied codec go to formatCodec, which decides between
        // them; a null result means no codec text.
        val codec = ConnectionHelper.formatCodec(snapshot?.codec, applied?.codec)
        // For resolution text R and codec text C, this gives the resolution label with "R · C".
        // With a codec but no resolution, the codec moves under the codec label. With neither, the
        // result is null and the resolution row is dropped.
        val resolutionDetails: Pair<LabelProvider, LabelProvider>? =
            if (streamResolution != null) {
                ConnectionHelper.resolutionLabel to
                    LiteralText(if (codec != null) "$streamResolution \u00b7 $codec" else streamResolution)
            } else if (codec != null) {
                ConnectionHelper.codecLabel to LiteralText(codec)
            } else {
                null
            }

        // Durations under one second are hidden. For example, elapsedMs 999 gives a null value and
        // no row, while 1000 is formatted by formatTransportDuration.
        val durationRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.durationLabel to
                snapshot
                    ?.elapsedMs
                    ?.takeIf { it >= 1000L }
                    ?.let { LiteralText(ConnectionNetworkSnapshot.formatTransportDuration(it)) }

        // Mode from protocol: "direct" with networkScope "lan" gives lanMode, other "direct" gives
        // directMode, and "relay" gives displayedNativeRelay(null) or relayMode when that returns
        // null. Any other protocol, including a null snapshot, gives null and no row.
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

        // The fps must be finite and at most 240 to be shown, and is rounded to a whole number.
        // For example, 59.6 shows "60", while 300.0 or NaN drops the row.
        val fpsRow: Pair<LabelProvider, LabelProvider?> =
            ConnectionHelper.fpsLabel to
                ConnectionHelper.finiteOrNull(snapshot?.fps)
                    ?.takeIf { it <= 240.0 }
                    ?.let { LiteralText(Math.round(it).toString()) }

        // The effective frame rate is the lowest of the controller, negotiated and encoder limits.
        val targetFps = applied?.targetFps
        // Built only when the host and an applied targetFps both exist; otherwise the frame rate
        // limit row is dropped.
        val frameRateLimit: LabelProvider? =
            if (host != null && targetFps != null) {
                val controller = host.controller
                val state = host.state
                // Starts from the controller's maxFps, else the negotiated maxFps, else the target
                // itself, then lowers it to the encoder limit if there is one. For example, with
                // no controller, negotiated 60, encoder 30 and target 60, effectiveFps becomes 30.
                var effectiveFps = controller?.maxFps ?: state.negotiated?.maxFps ?: targetFps
                state.encoderLimit?.let { effectiveFps = minOf(effectiveFps, it.maxFps) }
                // Reasons from the controller and the host state are merged, but they are listed
                // in the order of StreamLimits.reasonOrder. Any reason not in that list is not
                // shown.
                val reasons =
                    StreamLimits.reasonOrder.filter { reason ->
                        (controller?.limitReasons ?: emptyList()).plus(state.limitReasons).contains(reason)
                    }
                val hostDisplayHz = state.hostDisplay.displayHz
                val controllerDisplayHz = controller?.displayHz
                // When the target does not exceed the effective rate (target 60, effective 60),
                // only the target is shown; otherwise the text carries the effective rate and then
                // the target.
                if (targetFps >= effectiveFps) {
                    ResourceString(2131689902, listOf(targetFps))
                } else {
                    val capped = ResourceString(2131690360, listOf(effectiveFps, targetFps))
                    // Without known reasons, the capped text stands alone.
                    if (reasons.isEmpty()) {
                        capped
                    } else {
                        // Each reason maps to its own resource. The two display reasons include
                        // the refresh rate, cut to an Int, when it is known. Any unrecognised
                        // reason string falls back to one generic resource.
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
                        // Combines the capped text with the reason texts, joined by JoinedParts
                        // using its separator resource. The bitrate limit below uses the same
                        // two-part resource.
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
        // The label comes from resolutionDetails so a codec-only value appears under the codec
        // label; without details the row has no value and is dropped.
        val resolutionRow: Pair<LabelProvider, LabelProvider?> =
            (resolutionDetails?.first ?: ConnectionHelper.resolutionLabel) to resolutionDetails?.second

        val bitrateKbps = applied?.bitrateKbps
        // Needs the host and an applied bitrateKbps. The kbps value is cut to an Int before
        // StreamLimits.formatBitrate. Only the host state's reasons are checked for "relay", which
        // adds the relay reason text.
        val bitrateLimit: LabelProvider? =
            if (host != null && bitrateKbps != null) {
                val relayed = host.state.limitReasons.contains("relay")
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
        // The transport label passed in goes through displayedNativeRelay; a null result drops the
        // transport row.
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

        // The "no stats" text appears only when no row has a value and diagnostics are off; with
        // diagnostics on, the diagnostics title follows instead.
        if (rows.isEmpty() && !showDiagnostics) {
            Text(
                text = resolveText(ConnectionHelper.noStatsText),
                modifier = Modifier.fillMaxWidth().padding(horizontal = contentPadding, vertical = 5.dp),
                color = ThemeColors.mutedText,
                fontSize = 13.sp,
            )
        }
        // DetailRows is called even with an empty list.
        DetailRows(rows)
        // Without diagnostics the section ends here; everything below runs only when
        // showDiagnostics is true.
        if (!showDiagnostics) return

        Text(
            text = resolveText(ConnectionHelper.diagnosticsTitle),
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = contentPadding)
                    .padding(top = if (rows.isEmpty()) 5.dp else 13.dp, bottom = 5.dp),
            color = ThemeColors.mutedText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        // A default snapshot stands in for a missing one, so each diagnostics field reads its
        // default and shows a placeholder.
        val stats = snapshot ?: ConnectionNetworkSnapshot()
        // Diagnostics are built in three layers, session then client then host, each appending to
        // the one before. DetailRows draws them as one list in that order.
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
                                        // Locale.ROOT keeps a dot as the decimal mark on every
                                        // device; for example, 2.04 shows "2.0%".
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

        // Each candidate's label is picked by whether that candidate is relayed; a missing
        // snapshot uses the non-relayed labels and the placeholder values.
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
                                // Hardware decoding is three-state: true and false each have their
                                // own text, and null shows the shared placeholder.
                                true -> 2131690015
                                false -> 2131690016
                                null -> 2131690060
                            },
                        ),
                    ResourceString(2131690043) to ResourceString(2131690060),
                    ResourceString(2131690049) to
                        textOrPlaceholder(2131690060, snapshot?.jitterMs?.let { "${it.toDouble().toInt()} ms" }),
                )

        // A missing media status falls back to MediaPanelStatus.EMPTY, so the host rows still
        // render with placeholders.
        val media = snapshot?.mediaStatus ?: MediaPanelStatus.EMPTY
        val width = media.width
        val height = media.height
        // Known encoder and capture API ids map to display names; any other id shows the
        // placeholder.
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
        // Draws session, client and host diagnostics as one list after the stream rows.
        DetailRows(hostRows)
    }
}

// ---- from AppBarComponents.2.kt ----

@Composable
fun DetailPairs(items: ArrayList<Pair<UiText, UiText>>) {
    // Draws each pair in list order as a small secondary label above a larger primary value, both
    // taken through labelAt(0).
    for ((label, value) in items) {
        Column(Modifier.fillMaxWidth().padding(horizontal = detailHorizontalPadding, vertical = 5.dp)) {
            Text(text = label.labelAt(0), color = AppColors.textSecondary, fontSize = 11.sp)
            Text(text = value.labelAt(0), color = AppColors.textPrimary, fontSize = 13.sp)
        }
    }
}

/**
 * Gives content the width the selected label needs in a 12sp medium style, capped at the available
 * width. For example, a label measuring 140dp in a 120dp box gives 120dp. An index outside labels
 * gives 0.dp.
 */
@Composable
fun SelectedLabelBox(
    labels: ArrayList<String>,
    selectedIndex: Int,
    content: @Composable (Dp) -> Unit
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = LocalTextStyle.current.merge(TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Laid-out width of the selected label, capped at the available width
        val selectedWidth = labels.getOrNull(selectedIndex)?.let { label ->
            with(density) { textMeasurer.measure(label, labelStyle).size.width.toDp() }
        } ?: 0.dp
        // minOf keeps the reported width within this box's maxWidth.
        content(minOf(selectedWidth, maxWidth))
    }
}

@Composable
fun FittedTitle(text: String, color: Color, fontWeight: FontWeight) {
    // LocalTitleTransform is applied to the text together with the fitted style just before
    // drawing.
    val transform = LocalTitleTransform.current
    val textMeasurer = rememberTextMeasurer()
    // The base size is 12sp scaled by LocalTextScale, so a scale of 1.5 starts at 18sp.
    val fontSize = LocalTextScale.current * 12f
    val style = LocalTextStyle.current.merge(
        TextStyle(fontSize = fontSize.sp, fontWeight = fontWeight, textAlign = TextAlign.Center, lineHeight = 18.sp)
    )
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        // Shrinks the font so a single line fits the available width
        val measuredWidth = textMeasurer.measure(text, style, maxLines = 1).size.width
        // The font shrinks in proportion to the overflow. For example, a 12sp title measuring
        // 300px in 240px becomes 9.6sp. When the width is unbounded, maxWidth is
        // Constraints.Infinity, so the title never shrinks.
        val fittedStyle = if (measuredWidth > constraints.maxWidth && measuredWidth > 0) {
            style.copy(fontSize = (fontSize * constraints.maxWidth / measuredWidth).sp)
        } else {
            style
        }
        Text(text = transform(text, fittedStyle), color = color, style = fittedStyle, maxLines = 1)
    }
}

/**
 * Draws MenuGlyph at a fixed 15×21dp, appended after the caller's modifier. The draw lambda is
 * remembered keyed on MenuGlyph so the Canvas gets the same instance across recompositions.
 */
@Composable
fun MenuGlyphIcon(modifier: Modifier) {
    Canvas(
        modifier = modifier.size(width = 15.dp, height = 21.dp),
        onDraw = remember<DrawScope.() -> Unit>(MenuGlyph) { { MenuGlyph.draw(this) } }
    )
}

/**
 * Lays out a rounded menu card. Action rows call onAction, loading rows show a spinner with
 * announced text, and section rows show a heading plus an optional "more" entry that calls onMore.
 */
@Composable
fun ActionMenu(
    rows: List<MenuRow>,
    modifier: Modifier,
    onMore: () -> Unit = {},
    onAction: (MenuRow) -> Unit
) {
    val context = LocalContext.current
    val shape = menuShape
    // The shadow comes before clip, so it is drawn outside the clipped card. The paneTitle gives
    // accessibility services a name for the menu.
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.3f),
                spotColor = Color.Black.copy(alpha = 0.4f)
            )
            .clip(shape)
            .background(AppColors.menuBackground, shape)
            .border(1.dp, AppColors.menuBorder, shape)
            .semantics { paneTitle = context.getString(R.string.menu_title) }
            .padding(vertical = 4.dp)
    ) {
        // An empty list still shows one label, so the menu never renders as a bare card.
        if (rows.isEmpty()) {
            MenuSectionLabel(resolveText(ResourceString(2131690063)))
        }
        for (row in rows) {
            when (row) {
                is ActionMenuRow -> {
                    // Rows are at least 48dp tall. Disabled actions stay visible at 45% alpha but
                    // do not respond to clicks.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = row.enabled, role = Role.Button, onClick = { onAction(row) })
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = row.label.labelAt(0),
                            color = AppColors.menuText.copy(alpha = if (row.enabled) 1.0f else 0.45f),
                            fontSize = 15.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
                LoadingMenuRow -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = AppColors.accent,
                            strokeWidth = 1.5.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        // A polite live region lets screen readers announce the loading text
                        // without interrupting.
                        Text(
                            text = resolveText(ResourceString(2131690069)),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = AppColors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
                is SectionMenuRow -> {
                    MenuSectionLabel(row.title.labelAt(0))
                    // The extra entry appears only when the section reports hasMore and calls
                    // onMore rather than onAction.
                    if (row.hasMore) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button, onClick = onMore)
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text = resolveText(ResourceString(2131689704)),
                                color = AppColors.accent,
                                fontSize = 15.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows ActionMenu aligned to the right edge of a container of width containerWidth, with
 * scrollOffset and topOffset giving the vertical offset. While visible, a transparent full-height
 * layer also dismisses the menu on any tap.
 */
@Composable
fun ActionMenuPopup(
    visible: Boolean,
    reduceMotion: Boolean,
    containerWidth: Dp,
    topOffset: Dp,
    menuWidth: Dp,
    scrollOffset: () -> Float,
    rows: List<MenuRow>,
    onDismiss: () -> Unit,
    onAction: (MenuRow) -> Unit
) {
    // The tap detector below is keyed on Unit and never restarts, so it reads onDismiss through
    // this state to always call the latest callback.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // The dismiss layer exists only while visible, whereas the menu stays composed through its
    // exit fade.
    if (visible) {
        // Invisible tap target that dismisses the menu
        Box(
            Modifier
                .fillMaxHeight()
                .width(containerWidth)
                .offset { IntOffset(0, scrollOffset().roundToInt()) }
                .pointerInput(Unit) { detectTapGestures { currentOnDismiss() } }
        )
    }
    // With reduceMotion, the menu only fades in over 120ms; otherwise it grows from 90% at its
    // top-right corner while fading in over 160ms. Exit is always a 120ms fade.
    val enter = if (reduceMotion) {
        fadeIn(tween(120))
    } else {
        scaleIn(
            animationSpec = tween(160, easing = menuEasing),
            initialScale = 0.9f,
            transformOrigin = TransformOrigin(1.0f, 0.0f)
        ) + fadeIn(tween(160))
    }
    val exit = fadeOut(tween(120))
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.offset {
            // The x offset puts the menu's right edge on the container's right edge. For example,
            // container 360dp and menu 200dp give x = 160dp in pixels. The y offset adds topOffset
            // to the current scroll.
            IntOffset(
                (containerWidth - menuWidth).roundToPx(),
                scrollOffset().roundToInt() + topOffset.roundToPx()
            )
        },
        enter = enter,
        exit = exit
    ) {
        // No onMore is passed, so "more" entries use ActionMenu's empty default.
        ActionMenu(rows = rows, modifier = Modifier.width(menuWidth), onAction = onAction)
    }
}

/**
 * Marked as a heading so screen readers can jump between menu sections.
 */
@Composable
fun MenuSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { heading() },
        color = AppColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}

// ---- from AppBarComponents.3.kt ----

@Composable
fun renderField(
    privacy: PrivacyScreenState,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The switch shows the pending value when there is one, else the current one, so a requested
    // change appears before it is confirmed. It is disabled when the caller disables it or the
    // state is locked.
    val locked = privacy.locked
    renderSwitchRow(
        PrivacyTexts.title.text(),
        privacy.pending ?: privacy.enabled,
        onChange,
        enabled && !locked,
    )
    // The locked notice sits in a polite live region, so it is announced when locking starts.
    if (locked) {
        Text(
            text = PrivacyTexts.lockedNotice.text(),
            modifier = Modifier
                .padding(start = SectionIndent, end = SectionPadding, bottom = 6.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = ThemeColors.TextSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Draws a dimmed scrim and a bottom panel, both animated by the same visible flag. The panel holds
 * the title, power status, quality picker and privacy switch in that order, then the caller's
 * content. The panel scrolls vertically and takes 60% of the width in landscape, full width
 * otherwise.
 */
@Composable
fun renderControlPanel(
    visible: Boolean,
    title: String,
    subtitle: String,
    subtitleVisible: Boolean,
    statusVisible: Boolean,
    statusLevel: Int,
    indicatorVisible: Boolean,
    warningVisible: Boolean,
    statusText: LabelProvider?,
    power: RemotePowerUiState,
    privacyModeEnabled: Boolean,
    privacyMode: PrivacyMode,
    onPrivacyMode: (PrivacyMode) -> Unit,
    onPrivacyHelp: () -> Unit,
    blurEnabled: Boolean,
    onBlur: (Boolean) -> Unit,
    filterEnabled: Boolean,
    privacyFilter: PrivacyFilter,
    onPrivacyFilter: (PrivacyFilter) -> Unit,
    privacy: PrivacyScreenState,
    onPrivacyScreen: (Boolean) -> Unit,
    optionsEnabled: Boolean,
    onPrivacyOptions: (PrivacyOptions) -> Unit,
    privacyOptions: PrivacyOptions,
    canExit: Boolean,
    onMode: (String) -> Unit,
    onFps: (Int) -> Unit,
    onAutoKeyboard: (Boolean) -> Unit,
    quality: String,
    qualityNote: LabelProvider?,
    onQuality: (String) -> Unit,
    fps: Int?,
    planLimits: SessionPlanLimits?,
    premium: Boolean,
    quickReplies: QuickReplies,
    onReplySend: (String) -> Unit,
    onReplyEdit: (String) -> Unit,
    onReplyDelete: (String) -> Unit,
    onReplies: () -> Unit,
    onPower: (String) -> Unit,
    onPowerStatus: () -> Unit,
    onExit: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onUpgrade: () -> Unit,
    recentHosts: List<String>,
    content: @Composable () -> Unit,
) {
    // The scrim's click lambda reads onDismiss through this state, so it always calls the latest
    // callback.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val landscape = isLandscape()
    Box(modifier.fillMaxSize()) {
        // The scrim is declared first so the panel draws above it; tapping the scrim calls
        // onDismiss.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(160)),
        ) {
            // Scrim behind the panel; tapping it closes the panel
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable { currentOnDismiss() },
            )
        }
        // The slide lambdas return the full height, so the panel enters from and leaves to just
        // below the bottom edge while fading.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(tween(220, easing = LinearOutSlowInEasing)) { it } + fadeIn(tween(140)),
            exit = slideOutVertically(tween(180)) { it } + fadeOut(tween(160)),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Column(
                    Modifier
                        .fillMaxWidth(if (landscape) 0.6f else 1f)
                        .background(MaterialTheme.colorScheme.surface)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = SectionPadding, vertical = 12.dp),
                        fontSize = 18.sp,
                    )
                    // Power status comes first, then quality, then the privacy switch, which uses
                    // privacyModeEnabled as its enabled flag.
                    renderPhase(power, onPowerStatus)
                    renderOptionPicker(quality, true, qualityNote, onQuality, planLimits, premium, fps)
                    renderField(privacy, privacyModeEnabled, onPrivacyScreen)
                    content()
                }
            }
        }
    }
}

/**
 * Shows the chosen quality and up to three notes: a plan note, a 4K note and the caller's note.
 */
@Composable
fun renderOptionPicker(
    quality: String,
    enabled: Boolean,
    note: LabelProvider?,
    onChange: (String) -> Unit,
    limits: SessionPlanLimits?,
    premium: Boolean,
    fps: Int?,
) {
    // Without plan limits, the quality is shown as given; with limits, the first value returned by
    // PlanCatalog.fitQuality replaces it.
    var selected = quality
    if (limits != null) {
        selected = PlanCatalog.fitQuality(quality, 15, limits).first
    }
    val planNote = PlanCatalog.qualityNote(premium)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = SectionPadding),
    ) {
        // The quality text uses the accent colour when enabled and the secondary colour otherwise.
        renderSection(Modifier.fillMaxWidth()) {
            Text(
                text = selected,
                color = if (enabled) ThemeColors.Accent else ThemeColors.TextSecondary,
                fontSize = 15.sp,
            )
        }
        // The plan note is only shown while some quality is unavailable
        val shownNote = planNote?.takeIf { QualityOptions.build(limits, false, false).any { !it.available } }
        // Notes keep this order and null entries are skipped; the 4K note appears only when the
        // shown quality is exactly "4k".
        val notes = listOfNotNull(shownNote, if (selected == "4k") QualityTexts.fourKNote else null, note)
        // Each note is a polite live region, so a note that appears or changes is announced.
        for (line in notes) {
            Text(
                text = line.label(),
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
