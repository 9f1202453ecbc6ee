package app.remote.ui

import account.ConnectionRecordParty
import account.ConnectionRecordView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.R
import java.time.Instant
import java.time.ZoneId

/**
 * Body of a connection record's sheet (SessionDialog): the host as title, then the rows host, controller, start, end
 * (finished records only), duration and end reason (when known), each after a divider, and a button that opens the
 * login devices. Labels and end-reason texts are the ones the session sheet in ControllerComposeLambda uses.
 */
@Composable
fun SessionDetails(record: ConnectionRecordView, now: Instant, onOpenLoginDevices: () -> Unit) {
    val zone = ZoneId.systemDefault()
    val rows = listOfNotNull(
        ConnectionRecordDetailRow(ResourceString(2131689737), partyDetail(record.host)),
        ConnectionRecordDetailRow(ResourceString(2131689739), partyDetail(record.controller)),
        ConnectionRecordDetailRow(ResourceString(2131689742), PresenceText.lastSeenText(record.startedAt, now, zone)),
        if (!record.ongoing) ConnectionRecordDetailRow(ResourceString(2131689740), PresenceText.lastSeenText(record.endedAt, now, zone)) else null,
        PresenceText.durationText(record)?.let { ConnectionRecordDetailRow(ResourceString(2131689738), it) },
        record.endReason?.let { ConnectionRecordDetailRow(ResourceString(2131689741), ResourceString(endReasonText(it))) },
    )
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(
            PresenceText.partyLabel(record.host).labelAt(),
            modifier = Modifier.padding(bottom = 12.dp),
            color = ThemeColors.textPrimary,
            fontSize = 20.sp,
        )
        for ((label, value) in rows) {
            // The divider comes before each row, so the list starts with a line.
            HorizontalDivider(color = ThemeColors.outline)
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label.labelAt(), color = ThemeColors.textSecondary, fontSize = 15.sp)
                Spacer(Modifier.width(16.dp))
                Text(
                    value.labelAt(),
                    modifier = Modifier.weight(1f),
                    color = ThemeColors.textPrimary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onOpenLoginDevices, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text(stringResource(R.string.login_devices_kt_0321), color = ThemeColors.textPrimary)
        }
    }
}

/** "name · platform" of one side of the record. */
private fun partyDetail(party: ConnectionRecordParty): LabelProvider =
    ResourceString(2131689769, listOf(PresenceText.partyLabel(party), LiteralText(party.platform)))

/** The end-reason text of a connection record (SessionDetails, ControllerComposeLambda); an unknown reason gets the generic one. */
internal fun endReasonText(reason: String): Int = when (reason) {
    "reconnected" -> 2131689756
    "host-rejected" -> 2131689752
    "signed-out" -> 2131689758
    "controller-ended" -> 2131689749
    "server" -> 2131689757
    "plan-changed" -> 2131689755
    "taken-over" -> 2131689759
    "error" -> 2131689750
    "network" -> 2131689753
    "host-ended" -> 2131689751
    else -> 2131689754
}

/** Where the connection-record filters (FilterPanel) hand a changed filter. */
fun interface ConnectionRecordsController {
    fun updateFilter(filter: ConnectionRecordsFilter)
}
