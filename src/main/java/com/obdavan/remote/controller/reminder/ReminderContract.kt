/*
 * Validates relay envelopes, relay actions, smart-task events, action bindings and mobile actions
 * before the controller uses them. Each validate call returns nothing on success and throws
 * IllegalArgumentException from require, whose message is a short error code. Checks run in a
 * fixed order, so the first failing group decides which code is reported. Event and mobile-action
 * validation both call binding validation first, so a bad binding reports its own code before any
 * cross-field mismatch.
 */
package com.obdavan.remote.controller.reminder

import java.time.Instant

object ReminderContract {
    /**
     * The prefix plus 8 to 120 suffix characters gives lengths of 17 to 129.
     */
    private val envelopeId = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")
    private val accountId = Regex("^account_[A-Za-z0-9_-]{8,80}$")
    private val deviceId = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    /**
     * One leading alphanumeric plus 7 to 127 more characters means every opaque id is 8 to 128
     * characters long.
     */
    private val opaqueId = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")
    /**
     * Event kinds are compared as wire strings, so adding an enum entry widens what
     * validate(event) accepts.
     */
    private val eventKinds = ReminderDeliveryKind.entries.map { it.wireValue }.toSet()

    fun validate(
        envelope: ReminderRelayEnvelopeV1,
        targetDeviceId: String,
        now: Instant = Instant.now()
    ) {
        // The target check runs before the shape checks, so an envelope for another device reports
        // a mismatch even when it is also malformed.
        require(
            envelope.schemaVersion == 1 &&
                envelope.targetDeviceId == targetDeviceId
        ) { "reminder-envelope-target-mismatch" }
        // The Base64 limits measure encoded text length; no decoding happens here.
        require(
            envelopeId.matches(envelope.envelopeId) &&
                opaqueId.matches(envelope.sourceDeviceId) &&
                opaqueId.matches(envelope.channelId) &&
                envelope.idempotencyKey.length in 8..160 &&
                envelope.ciphertextBase64.length in 24..174784 &&
                envelope.ephemeralPublicKeySpkiBase64.length in 44..512 &&
                envelope.nonceBase64.length in 16..24
        ) { "reminder-envelope-invalid" }
        // runCatching turns unparsable timestamps into null, so a bad date surfaces as the expired
        // code rather than a parse exception.
        val created = runCatching { Instant.parse(envelope.createdAt) }.getOrNull()
        val expires = runCatching { Instant.parse(envelope.expiresAt) }.getOrNull()
        // isAfter is strict, so an envelope whose expiry equals now is rejected.
        require(
            created != null && expires != null &&
                expires.isAfter(created) &&
                expires.isAfter(now)
        ) { "reminder-envelope-expired" }
    }

    fun validate(
        actionEnvelope: ReminderRelayActionV1,
        targetDesktopDeviceId: String,
        now: Instant = Instant.now()
    ) {
        require(
            actionEnvelope.schemaVersion == 1 &&
                actionEnvelope.targetDesktopDeviceId == targetDesktopDeviceId
        ) { "reminder-action-target-mismatch" }
        // Account scope must be the literal "exact"; any other value fails the whole group.
        require(
            opaqueId.matches(actionEnvelope.envelopeId) &&
                actionEnvelope.accountScope == "exact" &&
                accountId.matches(actionEnvelope.accountId) &&
                opaqueId.matches(actionEnvelope.hostDeviceId) &&
                opaqueId.matches(actionEnvelope.sessionEpoch) &&
                opaqueId.matches(actionEnvelope.sourceDeviceId) &&
                opaqueId.matches(actionEnvelope.targetDesktopDeviceId) &&
                opaqueId.matches(actionEnvelope.channelId) &&
                actionEnvelope.idempotencyKey.length in 8..128 &&
                actionEnvelope.ciphertextBase64.length in 24..174784 &&
                actionEnvelope.ephemeralPublicKeySpkiBase64.length in 44..512 &&
                actionEnvelope.nonceBase64.length in 16..24
        ) { "reminder-relay-action-invalid" }
        // Example: created at 12:00:00Z, expiry at 12:05:00Z passes the cap, while 12:05:01Z is
        // rejected.
        val created = runCatching { Instant.parse(actionEnvelope.createdAt) }.getOrNull()
        val expires = runCatching { Instant.parse(actionEnvelope.expiresAt) }.getOrNull()
        // A relay action may live at most five minutes past its creation.
        require(
            created != null && expires != null &&
                expires.isAfter(created) &&
                !expires.isAfter(created.plusSeconds(300)) &&
                expires.isAfter(now)
        ) { "reminder-relay-action-expired" }
    }

    /**
     * The title must contain non-blank text, but the 160 limit counts the untrimmed length;
     * occurredAt only has to parse and has no freshness bound.
     */
    fun validate(event: SmartTaskEventV1) {
        require(
            event.schemaVersion == 1 &&
                opaqueId.matches(event.eventId) &&
                event.kind in eventKinds &&
                event.title.trim().isNotEmpty() &&
                event.title.length <= 160 &&
                (event.body == null || event.body.length in 1..16384) &&
                runCatching { Instant.parse(event.occurredAt) }.isSuccess
        ) { "smart-task-event-invalid" }
        // A missing binding skips all binding checks.
        event.actionBinding?.let { binding ->
            validate(binding)
            // Because && binds tighter than ||, this accepts either an approval binding on an
            // approval-requested event with equal approval ids, or a reply binding on a text or
            // waiting event with no approval id.
            require(
                binding.threadId == event.threadId &&
                    binding.turnId == event.turnId &&
                    (binding.actionKind == "approval" &&
                        event.kind == "approval-requested" &&
                        binding.approvalId == event.approvalId ||
                        binding.actionKind == "reply" &&
                        event.kind in setOf("text", "waiting") &&
                        event.approvalId == null)
            ) { "smart-task-event-action-binding-mismatch" }
        }
    }

    /**
     * Expiry only has to parse here; freshness is judged by the callers. Host, desktop and
     * controller ids use the device_ pattern, while the other ids use the opaque pattern.
     */
    fun validate(binding: SmartTaskActionBindingV1) {
        val expires = runCatching { Instant.parse(binding.expiresAt) }.getOrNull()
        require(
            binding.schemaVersion == 1 &&
                binding.actionKind in setOf("reply", "approval") &&
                binding.accountScope == "exact" &&
                accountId.matches(binding.accountId) &&
                deviceId.matches(binding.hostDeviceId) &&
                opaqueId.matches(binding.sessionEpoch) &&
                deviceId.matches(binding.desktopDeviceId) &&
                deviceId.matches(binding.controllerDeviceId) &&
                opaqueId.matches(binding.channelId) &&
                opaqueId.matches(binding.sessionId) &&
                opaqueId.matches(binding.threadId) &&
                opaqueId.matches(binding.turnId) &&
                opaqueId.matches(binding.nonce) &&
                binding.idempotencyKey.length in 8..160 &&
                expires != null &&
                (binding.actionKind == "reply" && binding.approvalId == null ||
                    binding.actionKind == "approval" &&
                    binding.approvalId?.let(opaqueId::matches) == true)
        ) { "smart-task-action-binding-invalid" }
    }

    /**
     * createdAt may be at most 300 seconds ahead of now, with no lower bound. The second
     * Instant.parse(action.createdAt) runs only after the first parse succeeded, because &&
     * short-circuits. A null reply text makes the range test false, so a reply needs 1 to 8192
     * characters and an approval needs allow-once or deny.
     */
    fun validate(action: SmartTaskMobileActionV1, now: Instant = Instant.now()) {
        validate(action.binding)
        require(
            action.schemaVersion == 1 &&
                opaqueId.matches(action.actionId) &&
                action.kind == action.binding.actionKind &&
                runCatching { Instant.parse(action.createdAt) }.getOrNull()
                    ?.let { !it.isAfter(now.plusSeconds(300)) } == true &&
                runCatching { Instant.parse(action.binding.expiresAt) }.getOrNull()
                    ?.isAfter(Instant.parse(action.createdAt)) == true &&
                (
                    action.kind == "reply" &&
                    action.text?.length in 1..8192 &&
                    action.decision == null ||
                    action.kind == "approval" &&
                    action.text == null &&
                    action.decision in setOf("allow-once", "deny")
                )
        ) { "smart-task-mobile-action-invalid" }
    }
}
