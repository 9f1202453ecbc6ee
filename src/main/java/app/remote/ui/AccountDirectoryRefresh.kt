package app.remote.ui

import app.account.AccountDeviceDirectory
import app.account.AccountDirectoryCheckpoint
import app.account.AccountDirectoryDeviceCheckpoint
import app.accountidentity.SecureAccountSessionStore
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CancellationException

/**
 * Loads the signed-in account's device directory into ControllerUiState.accountDeviceDirectory (after sign-in). The
 * first refresh for an account registers this phone in it (the claim answers with the directory; the device's access,
 * and with it the login devices, the records and the reminders, rests on it); a claim that fails is tried again at the
 * next refresh, and the directory is read instead. This phone is then reconciled with the directory (its account
 * device id, shown on the help page and needed by the auto-connect).
 */
internal class AccountDirectoryRefresh(private val viewModel: ControllerViewModel) {
    suspend fun refresh() {
        val service = requireNotNull(viewModel.accountService)
        val accountId = viewModel.uiState.value.accountProvider.account?.accountId
        val claimed = if (accountId == null || viewModel.claimedAccountId == accountId) null else {
            runCatching { service.claimDevice() }.onFailure { if (it is CancellationException) throw it }
                .onSuccess { viewModel.claimedAccountId = accountId }.getOrNull()
        }
        val directory = claimed ?: service.fetchDirectory()
        viewModel.uiState.value = viewModel.uiState.value.copy(accountDeviceDirectory = directory)
        viewModel.reconcileDeviceAccount()
        // The checkpoint is this phone's own record: failing to keep it leaves the directory and the sign-in as they are.
        runCatching { checkpoint(SecureAccountSessionStore(viewModel.getApplication()), directory) }
            .onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Records the directory as the account's checkpoint: the devices it lists now, and every device
     * the account's directory has listed (a device that leaves it stays known). Guess: "present"
     * means listed in the latest directory. A stored checkpoint that cannot be read (another key's envelope) is
     * replaced.
     */
    private suspend fun checkpoint(store: SecureAccountSessionStore, directory: AccountDeviceDirectory) {
        val previous = runCatching { store.readCheckpoint() }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.takeIf { it.accountId == directory.accountId }
        val current = directory.devices.map { AccountDirectoryDeviceCheckpoint(it.deviceId, it.publicKeyFingerprintSha256, it.revokedAt) }
        val known = current + previous?.knownDevices.orEmpty().filter { old -> current.none { it.deviceId == old.deviceId } }
        store.saveCheckpoint(
            AccountDirectoryCheckpoint(1, directory.accountId, directory.revision, directory.generatedAt, current.map { it.deviceId }, known),
        )
    }
}
