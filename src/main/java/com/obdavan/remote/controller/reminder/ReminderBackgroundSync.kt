/*
 * Runs one background reminder sync for the signed-in account. It first checks privacy consent,
 * push configuration, the stored session, reminder preferences and notification authorization. It
 * then authenticates the device, registers the encryption key and push token, and fetches the
 * inbox. Program items go to receiveProgramNotifications and are acknowledged. Other envelopes are
 * decrypted, decoded as SmartTaskEventV1 and checked against the session before they are published
 * and acknowledged. A `current` closure re-reads consent, session, preferences and authorization,
 * and is passed to the registration, push and publish helpers and to
 * requireCurrentReminderRegistration before each acknowledgement.
 */
package com.obdavan.remote.controller.reminder

import app.accountidentity.IdentityManager
import app.accountidentity.SecureAccountSessionStore
import android.content.Context
import java.time.Instant
import kotlinx.serialization.json.Json
import app.privacy.PrivacyAcknowledgementStore
import app.evlabex.DeviceAccessClient
import app.endpoints.ServiceEndpoints
import app.remote.ui.ReminderDecryptor

class ReminderBackgroundSync(
    private val context: Context,
) {
    /**
     * With ignoreUnknownKeys false, an event JSON holding any field not declared in
     * SmartTaskEventV1 fails to decode, and the runCatching below then drops that envelope.
     */
    private val json =
        Json {
            ignoreUnknownKeys = false
            encodeDefaults = true
        }

    /**
     * Returns how many program results and reminder notifications were handled; a non-null
     * envelopeId names one envelope that is only marked as presented.
     */
    suspend fun run(envelopeId: String? = null): Int {
        if (!PrivacyAcknowledgementStore(context).hasValidReceipt()) {
            throw IllegalStateException("reminder-privacy-consent-required")
        }
        require(envelopeId == null || envelopeId.matches(ENVELOPE_ID)) {
            "reminder-push-envelope-id-invalid"
        }
        if (!ReminderPushRuntime.configured()) {
            throw IllegalStateException("reminder-push-not-configured")
        }
        // A missing session returns 0 quietly, while every other failed precondition here throws
        // IllegalStateException.
        val session = SecureAccountSessionStore(context).readSessionAsync() ?: return 0
        val store = ReminderInboxStore(context)
        val snapshot = store.load(session.accountId)
        if (!snapshot.preferences.receiveReminders || !snapshot.preferences.systemNotifications) {
            throw IllegalStateException("reminder-background-disabled")
        }
        val notifier = ReminderSystemNotifier(context)
        if (!notifier.authorizationAvailable()) {
            throw IllegalStateException("reminder-background-disabled")
        }
        // Both accountId and sessionId must match the session captured at the start, so a new
        // session for the same account also fails this check.
        val current: suspend () -> Boolean = {
            val latest = SecureAccountSessionStore(context).readSessionAsync()
            val latestPreferences = store.load(session.accountId).preferences
            PrivacyAcknowledgementStore(context).hasValidReceipt() && latest != null &&
                latest.accountId == session.accountId &&
                latest.sessionId == session.sessionId &&
                latestPreferences.receiveReminders &&
                latestPreferences.systemNotifications &&
                notifier.authorizationAvailable()
        }
        val identityManager = IdentityManager(context)
        val deviceId = identityManager.currentDeviceIdentity().deviceId
        val authenticated =
            reminderRegistrationStep(
                requireCurrent = current,
                stage = ReminderRegistrationStage.AUTHENTICATION,
            ) {
                DeviceAccessClient(
                    baseUrl = ServiceEndpoints.resolve(PUBLIC_SIGNAL_SERVICE_URL),
                    deviceId = deviceId,
                    identity = identityManager,
                ).authenticate()
            }
        // The server-side account from authentication must be the one whose local inbox and keys
        // are used below.
        if (authenticated.accountId != session.accountId) {
            throw IllegalStateException("reminder-background-account-mismatch")
        }
        val encryptionIdentity = store.identity(session.accountId)
        val encryptionRegistration =
            ReminderCrypto.registration(encryptionIdentity, deviceId)
        reminderRegistrationStep(current, ReminderRegistrationStage.ENCRYPTION) {
            // The server must echo back exactly the registration it was sent; any difference makes
            // check throw IllegalStateException.
            check(authenticated.client.registerEncryptionKey(encryptionRegistration) == encryptionRegistration)
        }
        // save persists provider and token joined by a colon, so provider "p" with token "t" is
        // stored as "p:t".
        registerReminderPushScoped(
            requireCurrent = current,
            provider = {
                val token = ReminderPushRuntime.token(context, current)
                ReminderPushRegistrationV1(
                    deviceId = deviceId,
                    provider = token.provider,
                    token = token.value,
                    updatedAt = Instant.now().toString(),
                ).validated()
            },
            register = { registration ->
                check(authenticated.client.registerPushToken(registration) == registration)
            },
            delivery = { authenticated.client.setDeliveryPreference(true) },
            save = { registration ->
                store.savePushToken(
                    session.accountId,
                    "${registration.provider}:${registration.token}",
                )
            },
        )
        val inbox = authenticated.client.fetchReminderInbox()
        requireCurrentReminderRegistration(current)
        // Receives the whole inbox, program items included, before anything is decrypted.
        notifier.suppressVendorPresented(inbox)
        val programResults =
            receiveProgramNotifications(
                items = inbox,
                decryptor = { envelope -> ReminderDecryptor(encryptionIdentity, deviceId, 0)(envelope) as ByteArray },
                checkDelivery = { programId -> authenticated.client.checkProgramDelivery(programId) },
                currentRegistration = current,
                currentPreferences = { store.load(session.accountId).preferences },
                publish = notifier::publishPrograms,
            )
        if (programResults.isNotEmpty()) {
            requireCurrentReminderRegistration(current)
            authenticated.client.acknowledgeReminders(programResults)
        }
        // Program channels were handled above; each remaining envelope is decrypted, decoded and
        // validated, and any exception turns it into null, so it is skipped without error.
        val items =
            inbox.filterNot { it.channelId.startsWith("program_") }.mapNotNull { envelope ->
                runCatching {
                    val event =
                        json.decodeFromString(
                            SmartTaskEventV1.serializer(),
                            ReminderCrypto.decrypt(envelope, encryptionIdentity, deviceId).decodeToString(),
                        )
                    ReminderContract.validate(event)
                    val binding = event.actionBinding
                    if (binding != null) {
                        // A binding must name this exact account, this controller device, the
                        // envelope's source device and channel, and a host listed in the snapshot
                        // loaded at the start of run.
                        require(
                            binding.accountScope == "exact" &&
                                binding.accountId == session.accountId &&
                                binding.controllerDeviceId == deviceId &&
                                binding.desktopDeviceId == envelope.sourceDeviceId &&
                                binding.channelId == envelope.channelId &&
                                binding.hostDeviceId in snapshot.activeHostIds,
                        ) { "reminder-background-authority-mismatch" }
                    }
                    ReminderInboxItem(
                        envelopeId = envelope.envelopeId,
                        sourceDeviceId = envelope.sourceDeviceId,
                        channelId = envelope.channelId,
                        receivedAt = Instant.now().toString(),
                        event = event,
                        false,
                    )
                }.getOrNull()
            }
        // When no reminder decoded, only the program count is returned and nothing more is
        // acknowledged.
        if (items.isEmpty()) return programResults.size
        // The requested envelope is only marked as presented; all other items are published.
        val published =
            publishReminderNotificationsScoped(
                current,
                { store.load(session.accountId).preferences },
                { notifier.markAlreadyPresented(items.map { it.envelopeId }.filter { it == envelopeId }) },
                { preferences ->
                    notifier.publish(
                        items.filter { it.envelopeId != envelopeId },
                        preferences,
                    )
                },
            )
        // An empty result from the publish step skips acknowledgement and returns the program
        // count alone.
        if (published.isEmpty()) return programResults.size
        requireCurrentReminderRegistration(current)
        val acknowledged = authenticated.client.acknowledgeReminders(published)
        // The server's acknowledged count must equal the number published, or check throws.
        check(acknowledged == published.size) { "reminder-notification-ack-mismatch" }
        // For example, 2 program results and 3 published reminders return 5.
        return programResults.size + published.size
    }

    internal companion object {
        const val PUBLIC_SIGNAL_SERVICE_URL: String = "https://relay-service.example"
        /**
         * Accepts "envelope_" followed by 8 to 120 letters, digits, underscores or hyphens;
         * "envelope_abc12345" passes, "envelope_abc" is too short.
         */
        val ENVELOPE_ID = Regex("""^envelope_[A-Za-z0-9_-]{8,120}$""")
    }
}
