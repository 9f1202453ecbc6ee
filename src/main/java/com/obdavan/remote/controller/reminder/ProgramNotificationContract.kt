package com.obdavan.remote.controller.reminder

import com.obdavan.remote.controller.R
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Program notifications: reminders that a desktop program (Claude Code or Codex) sends on a
 * "program_" channel. Claude Code sends one of the fixed status titles, which the phone shows in
 * its own words; Codex sends its own title text.
 */
internal object ProgramNotificationContract {
    const val CHANNEL_PREFIX = "program_"

    private val FIXED_STATUS = mapOf(
        ReminderDeliveryKind.APPROVAL_REQUESTED.wireValue to R.string.reminder_kind_approval_requested,
        ReminderDeliveryKind.APPROVAL_RESULT.wireValue to R.string.reminder_kind_approval_result,
        ReminderDeliveryKind.TASK_COMPLETED.wireValue to R.string.reminder_kind_task_completed,
        ReminderDeliveryKind.TASK_FAILED.wireValue to R.string.reminder_kind_task_failed,
        ReminderDeliveryKind.TASK_RUNNING.wireValue to R.string.reminder_kind_task_running,
        ReminderDeliveryKind.WAITING.wireValue to R.string.reminder_kind_waiting,
        ReminderDeliveryKind.WARNING.wireValue to R.string.reminder_kind_warning,
    )

    val CLAUDE_CODE_TITLES: Set<String> = FIXED_STATUS.keys

    private val OPAQUE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")

    private val json = Json { ignoreUnknownKeys = false }

    fun fixedStatusResource(title: String?): Int? = FIXED_STATUS[title]

    /**
     * Decodes and checks one decrypted program event for its envelope; the open summary carries
     * the title rules of ReminderOpenSummary.validated().
     */
    fun notification(envelope: ReminderRelayEnvelopeV1, plaintext: ByteArray): ProgramSystemNotification {
        val event = json.decodeFromString(ProgramNotificationEventV1.serializer(), plaintext.decodeToString())
        val summary = ReminderOpenSummary(
            envelopeId = envelope.envelopeId,
            sourceDeviceId = envelope.sourceDeviceId,
            programId = event.programId,
            statusTitle = event.title,
        ).validated()
        require(
            envelope.channelId.startsWith(CHANNEL_PREFIX) &&
                event.schemaVersion == 1 &&
                OPAQUE_ID.matches(event.eventId) &&
                OPAQUE_ID.matches(event.policyRevision) &&
                ReminderDeliveryKind.entries.any { it.wireValue == event.kind } &&
                (event.body == null || event.body.length in 1..16384) &&
                runCatching { Instant.parse(event.occurredAt) }.isSuccess &&
                summary != null
        ) { "program-notification-invalid" }
        return ProgramSystemNotification(
            envelopeId = envelope.envelopeId,
            title = summary.status(),
            body = event.body,
            urgent = event.kind == ReminderDeliveryKind.APPROVAL_REQUESTED.wireValue ||
                event.kind == ReminderDeliveryKind.WAITING.wireValue,
            open = summary,
        )
    }
}

/**
 * Opens the "program_" envelopes of an inbox, keeps those the relay still allows, and publishes
 * them with the preferences current at that moment. Returns the ids that are now shown, for the
 * acknowledgement; an envelope that fails to open or check is dropped.
 */
internal suspend fun receiveProgramNotifications(
    items: List<ReminderRelayEnvelopeV1>,
    decryptor: (ReminderRelayEnvelopeV1) -> ByteArray,
    checkDelivery: suspend (String) -> Boolean,
    currentRegistration: suspend () -> Boolean,
    currentPreferences: suspend () -> MobileReminderPreferences,
    publish: (List<ProgramSystemNotification>, MobileReminderPreferences) -> List<String>,
): List<String> {
    val notifications = items
        .filter { it.channelId.startsWith(ProgramNotificationContract.CHANNEL_PREFIX) }
        .mapNotNull { envelope ->
            runCatching { ProgramNotificationContract.notification(envelope, decryptor(envelope)) }.getOrNull()
        }
    if (notifications.isEmpty()) return emptyList()
    requireCurrentReminderRegistration(currentRegistration)
    val allowed = notifications.filter { checkDelivery(it.envelopeId) }
    if (allowed.isEmpty()) return emptyList()
    requireCurrentReminderRegistration(currentRegistration)
    return publish(allowed, currentPreferences())
}

