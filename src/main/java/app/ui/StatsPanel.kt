/*
 * Renders a small grey monospace overlay of connection statistics from a network snapshot, in one
 * of two layouts. When showDetails is true, four formatted resource-backed lines are built, with
 * an empty default snapshot standing in when none is given. Otherwise a compact list of labelled
 * rows is built, rows without a value are dropped, and nothing is drawn if no row remains. In both
 * layouts each line's text comes from labelAt(0), and the lines are stacked in a width-capped
 * Column.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import app.session.ConnectionHelper
import app.session.ConnectionNetworkSnapshot
import app.session.KernelSupport
import app.session.TextFormat
import java.util.Locale

/**
 * Grey used for the text lines the panel draws.
 */
val overlayTextColor =
    androidx.compose.ui.graphics.Color(0xFF999999)

@Composable
fun statsPanel(
    snapshot: app.session.ConnectionNetworkSnapshot?,
    modifier: Modifier = Modifier,
    showDetails: Boolean = remember { app.session.ConnectionHelper.isConnectionTimingLogged() },
    transport: LabelProvider? = app.session.ConnectionHelper.activeTransportLabel(
        androidx.compose.ui.platform.LocalContext.current,
    ),
) {
    val lines = when {
        showDetails -> {
            // A null snapshot still produces all four detail lines, filled from a
            // default-constructed snapshot.
            val snap = snapshot ?: app.session.ConnectionNetworkSnapshot()
            listOf(
                ResourceString(
                    2131690020,
                    listOf(
                        snap.describeRoute(),
                        KernelSupport.wrapValue(2131690060, snap.rttMs?.let { "${it.toInt()} ms" }),
                    ),
                ),
                ResourceString(
                    2131690019,
                    listOf(
                        KernelSupport.wrapValue(2131690060, TextFormat.formatByteRate(snap.downloadBytesPerSecond)),
                        KernelSupport.wrapValue(2131690060, TextFormat.formatByteRate(snap.uploadBytesPerSecond)),
                    ),
                ),
                ResourceString(
                    2131690018,
                    listOf(
                        snap.fps?.let { ResourceString(2131690033, listOf(it.toInt())) }
                            ?: ResourceString(2131690032),
                        KernelSupport.wrapValue(
                            2131690060,
                            snap.lossPercent?.let {
                                // Locale.ROOT keeps a dot as the decimal separator whatever the
                                // device locale, so 12.34 becomes "12.3%".
                                String.format(Locale.ROOT, "%.1f%%", it)
                            },
                        ),
                        KernelSupport.wrapValue(2131690010, ConnectionHelper.formatRoundedValue(snap.jankFrames)),
                    ),
                ),
                ResourceString(
                    2131690021,
                    listOf(
                        TextFormat.formatDuration(snap.elapsedMs).let {
                            // Under an hour only the trailing minutes and seconds are shown
                            if (snap.elapsedMs < 3_600_000L) it.takeLast(5) else it
                        },
                        snap.relayMs?.let {
                            // Relay time is trimmed under an hour in the same way as elapsed time;
                            // with no relay value the cell shows a dash.
                            val text = TextFormat.formatDuration(it)
                            if (it < 3_600_000L) text.takeLast(5) else text
                        } ?: "—",
                    ),
                ),
            )
        }
        else -> {
            // Prefers the applied media width and height, and falls back to the host's dimensions
            // only when those format to null.
            val resolution = ConnectionHelper.formatResolution(
                snapshot?.media?.state?.applied?.width?.toDouble(),
                snapshot?.media?.state?.applied?.height?.toDouble(),
            ) ?: ConnectionHelper.formatResolution(
                snapshot?.host?.width,
                snapshot?.host?.height,
            )
            var codec = ConnectionHelper.formatCodec(
                snapshot?.codec,
                snapshot?.media?.state?.applied?.codec,
            )
            // The H.264 reason is appended only when codec formatting produced exactly "H.264",
            // with a space between the codec and the reason.
            if (codec == "H.264" && snapshot?.h264Reason != null) {
                codec = "$codec ${snapshot.h264Reason}"
            }
            // Rows are built in a fixed display order and may hold null values. Those rows are
            // filtered out afterwards, and when every value is null the function returns before
            // emitting the Column, so the panel draws nothing.
            buildList {
                // TIME is left out for sessions shorter than one second.
                add(
                    Pair(
                        "TIME",
                        snapshot?.elapsedMs?.takeIf { it >= 1000L }?.let { TextFormat.formatDuration(it) },
                    ),
                )
                // Direct routes show LAN only when networkScope is "lan" and P2P otherwise; any
                // other route, or no snapshot, drops the row.
                add(
                    Pair(
                        "LINK",
                        when (snapshot?.route) {
                            "direct" -> if (snapshot?.networkScope == "lan") "LAN" else "P2P"
                            "relay" -> "RELAY"
                            else -> null
                        },
                    ),
                )
                // A frame rate is shown only if it is finite, non-negative and at most 240; for
                // example, 59.6 rounds to "60".
                add(
                    Pair(
                        "FPS",
                        with(ConnectionHelper) { snapshot?.fps.finiteNonNegative() }?.takeIf { it <= 240.0 }?.let { Math.round(it).toString() },
                    ),
                )
                add(
                    Pair(
                        "RATE",
                        with(ConnectionHelper) { snapshot?.downloadBytesPerSecond.finiteNonNegative() }?.let { TextFormat.formatByteRate(it) },
                    ),
                )
                add(Pair("RTT", ConnectionHelper.formatWholeMillis(snapshot?.rttMs)))
                add(Pair("FRAME", ConnectionHelper.formatRoundedValue(snapshot?.receiveProcessingMs)))
                add(Pair("LOSS", ConnectionHelper.formatPercent(snapshot?.lossPercent)))
                // With a resolution, the row is labelled RES and shows the resolution followed by
                // the codec when there is one. Without a resolution, it shows the codec alone
                // under CODEC. If both are null, the RES row is filtered out later.
                add(
                    Pair(
                        if (resolution == null && codec != null) "CODEC" else "RES",
                        if (resolution != null) listOfNotNull(resolution, codec).joinToString(" ") else codec,
                    ),
                )
                // Transport is matched by equality against ConnectionHelper's labels; an unmatched
                // or null transport drops the row.
                add(
                    Pair(
                        "NET",
                        when (transport) {
                            ConnectionHelper.emptyLabel -> "Wi-Fi"
                            ConnectionHelper.ethernetLabel -> "ETH"
                            ConnectionHelper.cellularLabel -> "CELL"
                            else -> null
                        },
                    ),
                )
            }.filter { it.second != null }.let { entries ->
                if (entries.isEmpty()) return
                // Labels are padded to six characters so that values line up in the monospace
                // font; for example, "LINK" with "LAN" becomes "LINK  LAN".
                entries.map { LiteralText("${it.first.padEnd(6, ' ')}${it.second}") }
            }
        }
    }

    // Caps the panel at 220 dp wide and draws each line as its own Text, in list order.
    Column(modifier = modifier.widthIn(max = 220.dp)) {
        lines.forEach { line ->
            Text(
                text = line.labelAt(0),
                color = overlayTextColor,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 11.sp,
            )
        }
    }
}
