/*
 * Posts reminder notifications to the system and records, in private shared preferences, which
 * envelope ids have been shown, either as full notifications or as generic placeholders. Each
 * public entry point runs under one companion-wide lock, so reads and writes of the two stored id
 * sets don't interleave within the process. publish and publishPrograms turn their items into
 * pairs of envelope id and optional decision, then hand them to publishLocked. publishLocked asks
 * the presentation planner what to do with each id, posts under the envelope's tag with id 0, and
 * saves both sets once the batch is settled. presentPlaceholder posts a generic notification under
 * that same tag, while markAlreadyPresented and suppressVendorPresented record ids as shown
 * without posting anything.
 */
package com.obdavan.remote.controller.reminder

import app.remote.ui.LocaleContextWrapper
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.R
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant

class ReminderSystemNotifier(
    private val context: Context,
) {
    /**
     * Holds both stored id sets, under the keys defined in the companion object.
     */
    private val published = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun authorizationAvailable(): Boolean {
        // Below Android 13 there is no runtime permission for posting, so only the app-level
        // notification switch decides the result there.
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return permissionGranted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * An id shown only as a placeholder still counts as known.
     */
    fun knows(envelopeId: String): Boolean = synchronized(PUBLISH_LOCK) {
        envelopeId in publishedIds() || envelopeId in placeholderIds()
    }

    fun markAlreadyPresented(envelopeIds: List<String>): List<String> = synchronized(PUBLISH_LOCK) {
        // If there are more than 256 ids, or any id fails the pattern, the call throws
        // IllegalArgumentException before anything is written.
        require(
            envelopeIds.size <= 256 && envelopeIds.all { ENVELOPE_ID.matches(it) },
        ) {
            "reminder-presented-envelope-id-invalid"
        }
        if (envelopeIds.isEmpty()) return@synchronized emptyList()
        // toMutableSet keeps stored ids first and appends new ids after them, so the trim below
        // drops stored ids before new ones. For example, 510 stored ids plus 5 new ones keeps all
        // 5 new ids and the last 507 stored ones. The input list is returned unchanged.
        val known = publishedIds().toMutableSet()
        known.addAll(envelopeIds)
        published.edit()
            .putStringSet(PUBLISHED_IDS_KEY, known.toList().takeLast(MAX_PUBLISHED_IDS).toSet())
            .apply()
        envelopeIds
    }

    fun presentPlaceholder(envelopeId: String): Boolean = synchronized(PUBLISH_LOCK) {
        require(ENVELOPE_ID.matches(envelopeId)) { "reminder-placeholder-envelope-id-invalid" }
        // A placeholder is never posted over an envelope that already has a full notification, and
        // none is posted while notifications are blocked.
        if (!authorizationAvailable() || envelopeId in publishedIds()) return@synchronized false
        createChannels()
        // Strings are resolved in the system locale rather than the app's own.
        val resources = LocaleContextWrapper.wrapWithSystemLocale(context)
        // Generic placeholder; a later post for the same envelope uses the same tag and replaces it.
        val notification = NotificationCompat.Builder(context, "codow_reminders_v2")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(resources.getString(2131690822))
            .setContentText(resources.getString(2131690821))
            .setContentIntent(openRemindersIntent(envelopeId))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(0xFF58D39A.toInt())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // On this path the method returns false and the id is not saved as a placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return@synchronized false
        }
        // Any exception from notify becomes a false result, and the id is then not recorded as a
        // placeholder.
        val posted = runCatching {
            NotificationManagerCompat.from(context).notify(
                ReminderNotificationKey.tag(envelopeId),
                0,
                notification,
            )
        }
        if (posted.isFailure) {
            return@synchronized false
        }
        // Remember the placeholder so a later verified post for this envelope may replace it.
        val placeholders = placeholderIds().toMutableSet()
        // Because this is a set, posting a placeholder again for the same id adds nothing to
        // storage.
        placeholders += envelopeId
        published.edit()
            .putStringSet(
                PLACEHOLDER_IDS_KEY,
                placeholders.toList().takeLast(MAX_PUBLISHED_IDS).toSet(),
            )
            .apply()
        true
    }

    /**
     * Each decision comes from ReminderSystemNotificationPolicy.decide. publishLocked treats a
     * null decision as not allowed to post. The method returns the ids that publishLocked reports
     * as delivered.
     */
    fun publish(
        items: List<ReminderInboxItem>,
        preferences: MobileReminderPreferences,
    ): List<String> = synchronized(PUBLISH_LOCK) {
        publishLocked(
            items.map { item ->
                item.envelopeId to ReminderSystemNotificationPolicy.decide(preferences, item)
            },
        )
    }

    /**
     * Publishes program notifications to the system channel. When reminders are visible,
     * each notification's open target is also recorded on the shared open board.
     */
    internal fun publishPrograms(
        items: List<ProgramSystemNotification>,
        preferences: MobileReminderPreferences,
    ): List<String> = synchronized(PUBLISH_LOCK) {
        // If any of these three settings blocks visibility, every decision below becomes null, so
        // no program item is posted.
        val visibleInForeground =
            preferences.receiveReminders &&
                preferences.systemNotifications &&
                !preferences.doNotDisturb
        if (visibleInForeground) {
            // Open targets are recorded before anything is posted, so items that are skipped later
            // in publishLocked are still recorded.
            items.forEach { ReminderOpenBoard.shared.record(it.open) }
        }
        val computers = ReminderComputerNames(context)
        publishLocked(
            items.map { item ->
                val openAllowed = item.open?.sourceDeviceId
                // The computer name is looked up from the open target's source device id, which is
                // null when the item has no open target.
                val presentation = programReminderPresentation(
                    computers.name(openAllowed),
                    item.title,
                    item.body,
                )
                val decision =
                    if (!visibleInForeground) {
                        null
                    } else {
                        // When the presentation has no body, the default program policy string is
                        // used instead.
                        ReminderSystemNotificationDecision(
                            title = presentation.first,
                            body = presentation.second ?: ResourceString(R.string.program_push_post_policy),
                            urgent = item.urgent,
                            open = item.open,
                        )
                    }
                item.envelopeId to decision
            },
        )
    }

    /**
     * Marks valid envelopes created before this process started as already presented by the
     * vendor channel, unless they are already known locally as published or as placeholders.
     */
    internal fun suppressVendorPresented(
        envelopes: List<ReminderRelayEnvelopeV1>,
        vendorConfigured: Boolean = ReminderPushRuntime.vendorChannelConfigured(),
        processStartedAt: Instant = ReminderVendorPresentationPolicy.processStartedAt(),
    ): List<String> {
        // Returns early without taking the lock when there is nothing to do.
        if (!vendorConfigured || envelopes.isEmpty()) return emptyList()
        val envelopeIds = synchronized(PUBLISH_LOCK) {
            // Ids in either stored set are passed as isPlaceholder, and the policy never
            // suppresses those.
            val known = publishedIds() + placeholderIds()
            envelopes
                .filter { ENVELOPE_ID.matches(it.envelopeId) }
                .filter {
                    ReminderVendorPresentationPolicy.assumePresentedByVendor(
                        vendorConfigured = true,
                        createdAt = runCatching {
                            java.time.Instant.parse(it.createdAt)
                        }.getOrNull(),
                        processStartedAt = processStartedAt,
                        isPlaceholder = it.envelopeId in known,
                    )
                }
                .map { it.envelopeId }
                .distinct()
                .take(256)
        }
        // markAlreadyPresented takes the lock again on its own.
        return markAlreadyPresented(envelopeIds)
    }

    /**
     * The caller must already hold PUBLISH_LOCK; every caller in this class does.
     */
    private fun publishLocked(
        items: List<Pair<String, ReminderSystemNotificationDecision?>>,
    ): List<String> {
        // While notifications are blocked, nothing is posted or stored and the result is empty.
        if (!authorizationAvailable()) return emptyList()
        createChannels()
        val alreadyPublished = publishedIds().toMutableSet()
        val knownPlaceholders = placeholderIds().toMutableSet()
        // This snapshot of the placeholders at the start of the batch is compared at the end to
        // decide whether the placeholder set needs saving.
        val mutablePlaceholders = knownPlaceholders.toSet()
        val result = mutableListOf<String>()
        val resources = LocaleContextWrapper.wrapWithSystemLocale(context)
        // Active notifications are read at most once per batch, and only when the planner asks.
        val activeTags by lazy { activeReminderTags() }
        for (item in items) {
            val (envelopeId, decision) = item
            // The planner receives the mutable sets themselves, so changes made for earlier items
            // are visible when later items are planned, including a repeated id.
            val step = ReminderPresentationPlanner.step(
                envelopeId,
                alreadyPublished,
                knownPlaceholders,
                { ReminderNotificationKey.tag(it) in activeTags },
                decision != null,
            )
            when (step) {
                ReminderPresentationStep.ALREADY_DELIVERED ->
                    result += envelopeId
                // The placeholder is no longer showing, so the envelope counts as delivered and
                // moves from the placeholder set to the published set without a new post.
                ReminderPresentationStep.PLACEHOLDER_GONE -> {
                    alreadyPublished += envelopeId
                    knownPlaceholders -= envelopeId
                    result += envelopeId
                }
                ReminderPresentationStep.NOT_ALLOWED -> Unit
                ReminderPresentationStep.POST -> {
                    // A POST step that has no decision is skipped.
                    val resolved = decision ?: continue
                    // Posted under the envelope's tag with id 0, so it replaces a placeholder
                    // for the same envelope.
                    val notification = NotificationCompat.Builder(
                        context,
                        "codow_reminders_v2",
                    )
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(resolved.title.labelFor(resources))
                        .setContentText(resolved.body.labelFor(resources))
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(resolved.body.labelFor(resources)),
                        )
                        .setContentIntent(openRemindersIntent(envelopeId, resolved.open))
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(
                            if (resolved.urgent) {
                                // Urgent items get the reminder category and high priority; all
                                // other items get the message category and default priority.
                                NotificationCompat.CATEGORY_REMINDER
                            } else {
                                NotificationCompat.CATEGORY_MESSAGE
                            },
                        )
                        .setColor(0xFF58D39A.toInt())
                        .setPriority(
                            if (resolved.urgent) NotificationCompat.PRIORITY_HIGH
                            else NotificationCompat.PRIORITY_DEFAULT,
                        )
                        .build()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Only this item is skipped; the loop goes on with the rest of the batch.
                        continue
                    }

                    // A failed post is skipped; the rest of the batch is still published.
                    runCatching {
                        NotificationManagerCompat.from(context).notify(
                            ReminderNotificationKey.tag(envelopeId),
                            0,
                            notification,
                        )
                    }.onSuccess {
                        // The sets change only after notify succeeds, so a failed post leaves the
                        // id unpublished and any placeholder for it still recorded.
                        alreadyPublished += envelopeId
                        knownPlaceholders -= envelopeId // real upgrade consumed the placeholder
                        result += envelopeId
                    }
                }
            }
        }
        // Persist only after the whole batch is settled.
        if (result.isNotEmpty()) {
            // The published set is trimmed to the last 512 entries, the same way as in
            // markAlreadyPresented.
            published.edit()
                .putStringSet(
                    PUBLISHED_IDS_KEY,
                    alreadyPublished
                        .toList()
                        .takeLast(MAX_PUBLISHED_IDS)
                        .toSet(),
                )
                .apply()
        }
        // The placeholder set is saved without trimming, and only when the batch changed it.
        if (knownPlaceholders != mutablePlaceholders) {
            published.edit()
                .putStringSet(
                    PLACEHOLDER_IDS_KEY,
                    knownPlaceholders,
                )
                .apply()
        }
        // Ids appear in input order and include both the ALREADY_DELIVERED and PLACEHOLDER_GONE
        // entries.
        return result
    }

    private fun createChannels() {
        ReminderNotificationChannels.ensure(context)
    }

    // Tags of this app's active reminder notifications; empty when they cannot be read.
    private fun activeReminderTags(): Set<String> =
        try {
            // Only notifications with id 0 are kept, which is the id every post in this class
            // uses. Any exception yields an empty set, so the planner then sees no tag as active.
            context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications.orEmpty()
                .filter { it.id == 0 } // reminders are posted with id 0
                .mapNotNull { it.tag }
                .toSet()
        } catch (_: Throwable) {
            emptySet()
        }

    // Opens MainActivity with the reminder extras; the request code is keyed by envelope id.
    private fun openRemindersIntent(
        envelopeId: String,
        summary: ReminderOpenSummary? = null,
    ): PendingIntent {
        // Reuses an existing MainActivity at the top of the stack instead of starting another
        // copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ReminderOpenIntentContract.extras(envelopeId, summary)
                .forEach { (key, value) -> putExtra(key, value) }
        }
        // The request code comes from the envelope id's hash, so different envelopes normally get
        // separate pending intents. FLAG_UPDATE_CURRENT replaces the extras when a request code is
        // reused.
        return PendingIntent.getActivity(
            context,
            envelopeId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The set returned by getStringSet must not be modified, so callers copy it with toMutableSet
     * or plus before making changes.
     */
    private fun publishedIds(): Set<String> =
        published.getStringSet(PUBLISHED_IDS_KEY, emptySet()) ?: emptySet()

    private fun placeholderIds(): Set<String> =
        published.getStringSet(PLACEHOLDER_IDS_KEY, emptySet()) ?: emptySet()

    companion object {
        private const val PREFERENCES_NAME = "codow-reminder-system-notifications-v1"
        private const val PUBLISHED_IDS_KEY = "published-envelope-ids"
        private const val PLACEHOLDER_IDS_KEY = "placeholder-envelope-ids"
        // Caps the number of stored ids.
        private const val MAX_PUBLISHED_IDS = 512
        // Requires the "envelope_" prefix followed by 8 to 120 letters, digits, underscores or
        // hyphens. For example, "envelope_abc12345" matches, while "envelope_abc" fails because
        // only 3 characters follow the prefix.
        private val ENVELOPE_ID = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")
        // The lock lives in the companion object, so it is shared by every instance in the
        // process.
        private val PUBLISH_LOCK = Any()

        // Re-labels the current and the legacy reminder channel with strings from the
        // locale-wrapped context; channels that do not exist are left alone.
        fun refreshChannelLabels(context: Context) {
            // If there is no notification manager, nothing is relabelled.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val res = LocaleContextWrapper
                .wrapWithSystemLocale(context)
            nm.getNotificationChannel("codow_reminders_v2")?.let { ch ->
                ch.name = res.getString(R.string.channel_reminders_name)
                ch.description = res.getString(R.string.channel_reminders_desc)
                // Calling createNotificationChannel on an existing channel updates its name and
                // description.
                nm.createNotificationChannel(ch)
            }
            nm.getNotificationChannel("codow_reminders_v1")?.let { legacy ->
                legacy.name = res.getString(R.string.channel_legacy_name)
                legacy.description = res.getString(R.string.channel_legacy_desc)
                nm.createNotificationChannel(legacy)
            }
        }
    }
}
