/*
 * Registers the reminder notification channel with Android, taking its name and description from
 * string resources resolved in the system locale. ensure walks only the startup list, so a spec is
 * created only once it is listed there.
 */
package com.obdavan.remote.controller.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.obdavan.remote.controller.R
import app.remote.ui.LocaleContextWrapper

/** 集中维护 Android 通知通道。 */
internal object ReminderNotificationChannels {
    const val LEGACY_REMINDERS_V1 = "codow_reminders_v1"
    const val REMINDERS = "codow_reminders_v2"
    val reminders = ReminderChannelSpec(
        id = REMINDERS,
        importance = NotificationManager.IMPORTANCE_HIGH,
        nameRes = R.string.reminder_notification_channel_name,
        descriptionRes = R.string.reminder_notification_channel_description,
    )
    val startup = listOf(reminders)

    /** 创建 [startup] 中的通知通道。 */
    fun ensure(context: Context) {
        // Without a NotificationManager the call returns quietly and no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val labels = LocaleContextWrapper.wrapWithSystemLocale(context)
        startup.forEach { spec ->
            manager.createNotificationChannel(
                NotificationChannel(spec.id, labels.getString(spec.nameRes), spec.importance).apply {
                    // Creating a channel whose id already exists lets Android update its name and
                    // description, so calling again after a locale change refreshes the labels.
                    description = labels.getString(spec.descriptionRes)
                },
            )
        }
    }
}
