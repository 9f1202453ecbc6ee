package app.remote.ui

import account.ConnectionRecordView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import java.time.Instant
import java.time.ZoneId

/**
 * One connection record in a list: the host as title and its start time (relative to [now]) below, in the texts
 * SessionDetails shows; pressing it calls [onClick] with the record, when there is one.
 */
@Composable
fun ConnectionRecordRow(record: ConnectionRecordView, now: Instant, onClick: ((ConnectionRecordView) -> Unit)?) {
    val modifier = if (onClick != null) Modifier.clickable { onClick(record) } else Modifier
    Column(modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(PresenceText.partyLabel(record.host).labelAt(), color = ThemeColors.textPrimary, fontSize = 15.sp)
        Text(
            PresenceText.lastSeenText(record.startedAt, now, ZoneId.systemDefault()).labelAt(),
            color = ThemeColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
