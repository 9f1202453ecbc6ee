/*
 * Fills the controller screen's lazy list according to screenState. The root screen gets a brand
 * header and the main menu. Every other screen gets a navigation header, followed by content
 * chosen by the screen's ordinal. The many state holders and callbacks are only passed through to
 * the composables each branch emits. The largest branch, ordinal 8, turns
 * controllerState.connectionRecords into a filter row, optional failure, loading and empty rows,
 * one row per calendar day of records, and a footer for loading more, each with a string key.
 */
package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant
import java.time.ZoneId
import pin.PinHandler

internal class ControllerScreenContent2(
    private val extras: ConnectExtras?,
    private val controllerState: ControllerUiState,
    private val controllerViewModel: ControllerViewModel,
    private val screenState: MutableState<ControllerScreen>,
    private val navigator: ControllerNavigator,
    private val sessionHandler: SessionHandler,
    private val resources: Resources,
    private val onBack: () -> Unit,
    private val hostRecordsState: MutableState<*>,
    private val filterState: MutableState<*>,
    private val loadingState: MutableState<*>,
    private val onAction: () -> Unit,
    private val selectionState: MutableState<*>,
    private val pendingState: MutableState<*>,
    private val detailState: MutableState<*>,
    private val errorState: MutableState<*>,
    private val settingsState: MutableState<*>,
    private val reminderState: MutableState<*>,
    private val uiSettings: UiSettings,
    private val pinHandler: PinHandler,
    private val dismissAction: (Any?) -> Unit,
    private val sheetState: MutableState<*>,
    private val onOpen: () -> Unit,
    private val accountState: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Reads screenState.value each time it runs, so the items always match the screen that is
     * current when the list content is built.
     */
    override fun invoke(p1: LazyListScope) {
        with(p1) {
            if (screenState.value == ControllerScreen.ROOT) {
                item { BrandHeader(navigator, controllerState, sessionHandler, controllerViewModel, screenState) }
                item { MainScreenMenu(resources, screenState) }
            } else {
                // Every non-root screen gets this header first. The when below then adds that
                // screen's rows and throws NoWhenBranchMatchedException for any ordinal outside 0
                // to 8.
                item { NavigationHeader(resources, onBack, screenState, hostRecordsState, filterState, loadingState) }
                // Screens are matched by ordinal; ordinals 0 and 4 add nothing below the header.
                when (screenState.value.ordinal) {
                    0, 4 -> Unit
                    1 -> {
                        item {
                            ConnectionStatus(
                                resources,
                                navigator,
                                controllerState,
                                onAction,
                                controllerViewModel,
                                screenState,
                                selectionState,
                                pendingState,
                                detailState,
                                errorState,
                            )
                        }
                        // The ancestors section is added only when extras is non-null; without it,
                        // screen 1 shows just the connection status row.
                        extras?.let { ancestors -> item { ValidatedMediaAncestorsSection(ancestors, controllerViewModel, screenState) } }
                    }
                    2 -> item { ProgressScreen(controllerState, controllerViewModel) }
                    3 -> item { FailureScreenContent(settingsState, controllerViewModel, hostRecordsState) }
                    5 -> item { SettingsScreenContent(resources, uiSettings, pinHandler, dismissAction, sheetState) }
                    6 -> {
                        item { ReminderHeader(resources, screenState) }
                        item { ReminderScreenContent(resources, controllerState, controllerViewModel, filterState, screenState, reminderState) }
                    }
                    7 -> {
                        item { AccountSummaryCard(resources, onOpen) }
                        item { HorizontalDivider() }
                        item { AccountDetailsCard(resources, accountState) }
                    }
                    8 -> {
                        // The page, filters, clock reading and view-model method references are
                        // taken once per build and shared by the item lambdas below.
                        val accountPage = controllerState.connectionRecords
                        val filterOptions = controllerState.recordsOptions.filters
                        val now = Instant.now()
                        val onRefresh = controllerViewModel::refreshConnectionRecords
                        val onSelectFilter = controllerViewModel::selectConnectionRecordsFilter
                        val onLoadMore = controllerViewModel::loadMoreConnectionRecords
                        val onOpenRecord = controllerViewModel::openConnectionRecord
                        val accountRecords = accountPage.records
                        // Fixed string keys let the lazy list keep each row's state across
                        // rebuilds. They stay unique because each fixed key is used once and day
                        // keys embed distinct dates.
                        item(key = "cr-filters") { ConnectionRecordsFilters(accountPage, filterOptions, onSelectFilter) }
                        // The failure row does not depend on loaded, so it can appear alongside
                        // the loading row or alongside the day rows.
                        if (accountPage.failed) {
                            item(key = "cr-failed") { ConnectionRecordsFailed(onRefresh) }
                        }
                        // Before the first load, only the loading row may follow. If the page is
                        // neither loaded nor loading, the list ends after the filters and any
                        // failure row.
                        if (!accountPage.loaded) {
                            if (accountPage.loading) {
                                item(key = "cr-loading") { ConnectionRecordsLoading() }
                            }
                        } else {
                            // An empty loaded page shows the empty row; since days is then empty,
                            // it goes straight on to the footer.
                            if (accountRecords.isEmpty()) {
                                item(key = "cr-empty") { ConnectionRecordsEmpty() }
                            }
                            val zone = ZoneId.systemDefault()
                            // today is derived from the same now used as the fallback start time,
                            // so records with an unreadable time always fall into today's group.
                            val today = now.atZone(zone).toLocalDate()
                            // Records without a readable time are filed under today.
                            val days = accountRecords
                                .sortedWith(RecordComparator(0))
                                .groupBy { record -> (parseRecordTime(record.startedAt) ?: now).atZone(zone).toLocalDate() }
                                .map { (date, dayRecords) ->
                                    val label: UiText =
                                        if (date == today) {
                                            // The checks run in order: today, then yesterday, then
                                            // same year. On the first day of a year, a record from
                                            // the day before still gets the yesterday text,
                                            // because that test comes before the year test.
                                            ResourceText(2131689775)
                                        } else if (date == today.minusDays(1L)) {
                                            ResourceText(2131689777)
                                        } else if (date.year == today.year) {
                                            // Older days pass the start of that day in the zone to
                                            // DateTimeValue, with one resource id for the current
                                            // year and another for earlier years.
                                            DateTimeValue(date.atStartOfDay(zone).toInstant(), zone, 2131690234)
                                        } else {
                                            DateTimeValue(date.atStartOfDay(zone).toInstant(), zone, 2131690236)
                                        }
                                    // groupBy keeps keys in first-seen order, so the days, and the
                                    // records inside each day, follow the order
                                    // RecordComparator(0) produced.
                                    ConnectionRecordDay(date, label, dayRecords)
                                }
                            for (day in days) {
                                // One item is emitted per day. groupBy yields each date once, so
                                // the key built from day.date's text never repeats.
                                item(key = "cr-day-" + day.date) { ConnectionRecordsDay(day, zone, onOpenRecord) }
                            }
                            // The footer comes after all day rows whenever the page is loaded,
                            // including when it has no records, and receives onLoadMore.
                            item(key = "cr-footer") { ConnectionRecordsFooter(accountPage, onLoadMore) }
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
