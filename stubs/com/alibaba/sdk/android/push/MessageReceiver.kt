// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: the
// receiver base class with the callbacks the app overrides. onReceive hands each push intent to the
// callback of its kind; notifications are not drawn by this stand-in.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage

abstract class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty()
        val extraMap = intent.getBundleExtra(EXTRA_MAP)
            ?.let { bundle -> bundle.keySet().associateWith { bundle.getString(it).orEmpty() } }
            .orEmpty()
        when (intent.action) {
            ACTION_RECEIVE -> if (intent.getStringExtra(EXTRA_TYPE) == TYPE_MESSAGE) {
                onMessage(
                    context,
                    CPushMessage(intent.getStringExtra(EXTRA_MESSAGE_ID), title, intent.getStringExtra(EXTRA_CONTENT)),
                )
            } else {
                showNotificationNow(context, extraMap)
                onNotification(context, title, summary, extraMap)
            }
            ACTION_NOTIFICATION_OPENED -> onNotificationOpened(context, title, summary, extraMap)
            ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved(context, intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty())
        }
    }

    abstract fun onMessage(context: Context, message: CPushMessage)

    abstract fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>)

    abstract fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: Map<String, String>)

    abstract fun onNotificationRemoved(context: Context, messageId: String)

    /** True lets the SDK show the notification itself. */
    open fun showNotificationNow(context: Context, extraMap: Map<String, String>?): Boolean = true

    companion object {
        const val ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE"
        const val ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED"
        const val ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED"
        const val EXTRA_TYPE = "type"
        const val TYPE_MESSAGE = "message"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUMMARY = "summary"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_MAP = "extraMap"
    }
}
