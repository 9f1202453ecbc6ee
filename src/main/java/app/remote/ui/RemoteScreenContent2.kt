package app.remote.ui

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import account.ConnectionRecord
import java.time.Instant

/** Refresh action icon; shows the busy icon while loading or after an error. */
fun refreshActionIcon(
    loading: State<Boolean>,
    error: MutableState<String?>
): @Composable () -> Unit = {
    ToolbarIcon(
        "refresh",
        if (!loading.value && error.value == null) RefreshIcons.idle else RefreshIcons.busy,
        Modifier.size(20.dp)
    )
}

/** Label of the filter entry that shows all records; highlighted when no device is selected. */
fun allRecordsFilterLabel(
    label: String,
    selectedDeviceId: String?
): @Composable () -> Unit = {
    Text(
        label,
        color = if (selectedDeviceId == null) ThemeColors.accent else ThemeColors.textPrimary
    )
}

/** Label of a device filter entry; highlighted when its device is selected. */
fun recordFilterOptionLabel(
    option: ConnectionRecordFilterOption,
    selectedDeviceId: String?
): @Composable () -> Unit = {
    Text(
        option.name,
        color = if (selectedDeviceId == option.deviceId) ThemeColors.accent else ThemeColors.textPrimary
    )
}

/** Connection records separated by dividers. */
fun connectionRecordList(
    records: ArrayList<ConnectionRecord>,
    now: Instant
): @Composable () -> Unit = {
    records.forEachIndexed { index, record ->
        if (index > 0) {
            // Dividers go only between rows, so n records get n − 1 dividers.
            RecordDivider()
        }
        ConnectionRecordRow(record, now, null)
    }
}

/**
 * The text is resolved through the given context, not the composition's own.
 */
fun secondaryLabel(
    text: TextRes,
    context: Context
): @Composable () -> Unit = {
    Text(
        resolveString(text, context),
        color = ThemeColors.textSecondary,
        fontSize = 13.sp
    )
}
