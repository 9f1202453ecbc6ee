package app.remote.ui

import android.content.Context
import app.account.AccountSession
import app.accountidentity.IdentityManager
import app.endpoints.ServiceEndpoints
import app.evlabex.AuthenticatedPublicSignalClient
import app.evlabex.DeviceAccessClient
import app.evlabex.PublicSignalClient
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.reminder.ReminderDeviceEncryptionRegistrationV1

/**
 * The reminder relay's device access for the foreground reminder requests (the settings switch): one access client
 * per account, whose grant must name the account of the session the request is for.
 */
internal class ReminderRelayAccess(private val context: Context) {
    private var access: DeviceAccessClient? = null
    private var accountId: String? = null

    /** The relay client for [session]'s account; [reason] is unused (Guess: a forced refresh's cause). */
    suspend fun authenticate(session: AccountSession, @Suppress("UNUSED_PARAMETER") reason: Any?): AuthenticatedPublicSignalClient {
        val identity = IdentityManager(context)
        val client = access?.takeIf { accountId == session.accountId }
            ?: DeviceAccessClient(ServiceEndpoints.resolve(RELAY_URL), identity.currentDeviceIdentity().deviceId, identity)
                .also { access = it; accountId = session.accountId }
        return client.authenticate().also {
            check(it.accountId == session.accountId) { "reminder-background-account-mismatch" }
        }
    }

    companion object {
        /** The relay the reminders go through (ReminderBackgroundSync's PUBLIC_SIGNAL_SERVICE_URL). */
        const val RELAY_URL = "https://relay-service.example"
    }
}

/** This phone's public identity (the device id the reminders are sealed for). */
internal suspend fun IdentityManager.publicIdentity(): DeviceIdentityPublic = currentDeviceIdentity()

/** Registers the encryption key; the relay must echo it unchanged. */
internal suspend fun PublicSignalClient.putDeviceEncryption(registration: ReminderDeviceEncryptionRegistrationV1) {
    check(registerEncryptionKey(registration) == registration) { "reminder-encryption-key-response-mismatch" }
}

/** Removes this phone's push registration from the relay. */
internal suspend fun PublicSignalClient.unregisterPush() = deletePushRegistration()

/** Turns the relay's delivery to this phone on or off. */
internal suspend fun PublicSignalClient.setPushEnabled(enabled: Boolean) = setDeliveryPreference(enabled)

/**
 * Whether a reminder registration still counts (reminderRegistrationCoroutine's coordinator): its account session is
 * still the stored one.
 */
internal typealias RegistrationCoordinator = suspend () -> Boolean

/** The relay client for [request]'s account (reminderRegistrationCoroutine's authentication stage). */
internal suspend fun ControllerViewModel.authenticatedPublicSignalClient(request: AccountSession): AuthenticatedPublicSignalClient =
    identityStore.authenticate(request, null)

/** This phone's device identity store (the reminders are sealed for its device id). */
internal val ControllerViewModel.settingsStore: IdentityManager get() = deviceIdentityStore

/** The registration's last stage: this install's push token with the relay, then delivery on (completeReminderRegistration). */
internal suspend fun ControllerViewModel.registerReminders(
    client: PublicSignalClient,
    request: AccountSession,
    coordinator: RegistrationCoordinator,
) = completeReminderRegistration(client, request, coordinator)
