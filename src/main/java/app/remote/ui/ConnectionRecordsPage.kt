package app.remote.ui

import account.ConnectionRecordView
import account.LoginDevicesResponse
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import java.time.Instant
import java.time.ZoneId

/**
 * The account's connection records (the account page's records row): the host and controller filters, then the
 * records by day, newest first, with a footer that loads more; a record opens its detail sheet. The page loads on
 * opening, with the login devices that the filters offer.
 */
@Composable
internal fun ConnectionRecordsPage(
    state: ControllerUiState,
    viewModel: ControllerViewModel,
    onBack: () -> Unit,
    onOpenLoginDevices: () -> Unit,
    modifier: Modifier,
) {
    LaunchedEffect(viewModel) {
        viewModel.refreshLoginDevices()
        viewModel.refreshConnectionRecords()
    }
    val page = state.connectionRecords
    val zone = ZoneId.systemDefault()
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        SettingsHeader(PrivacyStrings.AccountChangelog.labelAt(), onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item(key = "cr-filters") { ConnectionRecordsFilters(page, state.recordsOptions.filters, viewModel::selectConnectionRecordsFilter) }
            if (page.failed) item(key = "cr-failed") { ConnectionRecordsFailed(viewModel::refreshConnectionRecords) }
            if (!page.loaded) {
                if (page.loading) item(key = "cr-loading") { ConnectionRecordsLoading() }
            } else {
                if (page.records.isEmpty()) item(key = "cr-empty") { ConnectionRecordsEmpty() }
                for (day in connectionRecordDays(page.records, Instant.now(), zone)) {
                    item(key = "cr-day-" + day.date) { ConnectionRecordsDay(day, zone, viewModel::openConnectionRecord) }
                }
                item(key = "cr-footer") { ConnectionRecordsFooter(page, viewModel::loadMoreConnectionRecords) }
            }
        }
    }
    page.detail?.let { record ->
        SessionDialog(record, viewModel::closeConnectionRecord) {
            viewModel.closeConnectionRecord()
            onOpenLoginDevices()
        }
    }
}

/**
 * [records] by the day they started in [zone], newest first, each day titled today, yesterday or by its date; a
 * record without a readable start is filed under today ([now]).
 */
internal fun connectionRecordDays(records: List<ConnectionRecordView>, now: Instant, zone: ZoneId): List<ConnectionRecordDay> {
    val today = now.atZone(zone).toLocalDate()
    return records
        .sortedByDescending { parseRecordTime(it.startedAt) ?: now }
        .groupBy { (parseRecordTime(it.startedAt) ?: now).atZone(zone).toLocalDate() }
        .map { (date, dayRecords) ->
            val label: UiText = when {
                date == today -> ResourceText(2131689775)
                date == today.minusDays(1L) -> ResourceText(2131689777)
                date.year == today.year -> DateTimeValue(date.atStartOfDay(zone).toInstant(), zone, 2131690234)
                else -> DateTimeValue(date.atStartOfDay(zone).toInstant(), zone, 2131690236)
            }
            ConnectionRecordDay(date, label, dayRecords)
        }
}

/** The records' host and controller filters, offered from the account's login devices ([devices]). */
@Composable
internal fun ConnectionRecordsFilters(page: ConnectionRecordsUiState, devices: LoginDevicesResponse?, onSelect: (ConnectionRecordsFilter) -> Unit) {
    FilterPanel(page.filter, devices, ConnectionRecordsController(onSelect))
}

/** The load failed: tapping the line loads again. */
@Composable
internal fun ConnectionRecordsFailed(onRefresh: () -> Unit) {
    Text(
        stringResource(R.string.h24_records_failed),
        Modifier.fillMaxWidth().clickable(onClick = onRefresh).padding(vertical = 12.dp),
        color = ThemeColors.Error,
        fontSize = 14.sp,
    )
}

@Composable
internal fun ConnectionRecordsLoading() {
    Placeholder()
}

@Composable
internal fun ConnectionRecordsEmpty() {
    Text(stringResource(R.string.h24_records_empty), Modifier.padding(vertical = 24.dp), color = ThemeColors.textSecondary, fontSize = 14.sp)
}

/** One day of records: its title, then each record (SessionItem); a tapped record goes to [onOpen]. */
@Composable
internal fun ConnectionRecordsDay(day: ConnectionRecordDay, zone: ZoneId, onOpen: (ConnectionRecordView) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(day.title.labelAt(), Modifier.padding(vertical = 6.dp), color = ThemeColors.textSecondary, fontSize = 13.sp)
        for (record in day.records) SessionItem(record, zone) { onOpen(record) }
    }
}

/** Under the records: more to load, a load under way, or how many days the plan shows. */
@Composable
internal fun ConnectionRecordsFooter(page: ConnectionRecordsUiState, onLoadMore: () -> Unit) {
    when {
        page.loadingMore -> Placeholder()
        page.nextCursor != null -> TextButton(onLoadMore, Modifier.fillMaxWidth()) { Text(stringResource(R.string.h24_records_more)) }
        page.visibleDays != null ->
            Text(
                stringResource(R.string.h24_records_end, page.visibleDays),
                Modifier.padding(vertical = 16.dp),
                color = ThemeColors.textSecondary,
                fontSize = 12.sp,
            )
    }
}
