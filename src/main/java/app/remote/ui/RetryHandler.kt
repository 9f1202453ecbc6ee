package app.remote.ui

import account.AccountDeviceRemovalNotice
import account.AccountServiceClient
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CancellationException

/**
 * Loads the account's connection records page by page (the records page, its filter and its retry). State is read
 * through stateSupplier and written back whole through stateUpdater, as DeviceLoginHandler does for login devices.
 * Each first-page load is a new generation; a page that arrives for an older one is dropped.
 */
internal class RetryHandler(
    val stateSupplier: () -> ConnectionRecordsUiState,
    val stateUpdater: (ConnectionRecordsUiState) -> Unit,
    private val service: () -> AccountServiceClient?,
    private val onAccountRemoved: (AccountDeviceRemovalNotice?) -> Unit,
) {
    /** Loads the first page under the page's filter (the page opens, retries and changes its filter with it). */
    suspend fun sendOnce() {
        val client = service() ?: return
        val generation = stateSupplier().generation + 1
        stateUpdater(
            stateSupplier().copy(
                generation = generation, records = emptyList(), loaded = false, loading = true,
                loadingMore = false, failed = false, nextCursor = null, detail = null,
            ),
        )
        load(client, generation, null)
    }

    /** Appends the next page of records, while there is one and no load runs. */
    suspend fun sendWithRetry() {
        val client = service() ?: return
        val page = stateSupplier()
        val cursor = page.nextCursor ?: return
        if (page.loading || page.loadingMore) return
        stateUpdater(page.copy(loadingMore = true))
        load(client, page.generation, cursor)
    }

    private suspend fun load(client: AccountServiceClient, generation: Long, before: String?) {
        val filter = stateSupplier().filter
        val result = runCatching { client.fetchConnectionRecords(before, filter.hostDeviceId, filter.controllerDeviceId, 50) }
            .onFailure { if (it is CancellationException) throw it }
        val page = stateSupplier()
        if (page.generation != generation) return
        // Records already listed are skipped; the cursor and the visible days are the new page's.
        val next = result.fold(
            { loaded ->
                val ids = page.records.map { it.recordId }.toSet()
                page.copy(
                    records = page.records + loaded.records.filter { it.recordId !in ids },
                    nextCursor = loaded.nextCursor, visibleDays = loaded.visibleDays,
                    loaded = true, loading = false, loadingMore = false, failed = false,
                )
            },
            { page.copy(loading = false, loadingMore = false, failed = !handleAccountRemoved(it)) },
        )
        stateUpdater(next)
    }

    /** A removed account device shows its removal notice instead of a failed list; false for any other error. */
    suspend fun handleAccountRemoved(error: Throwable): Boolean {
        if (!ControllerViewModel.isAccountDeviceRemoved(error)) return false
        onAccountRemoved(ControllerViewModel.extractErrorDetail(error))
        return true
    }
}
