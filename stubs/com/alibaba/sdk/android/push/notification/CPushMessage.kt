// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: only the
// members the app calls.
package com.alibaba.sdk.android.push.notification

/** A pass-through (non-notification) push message. */
class CPushMessage(
    val messageId: String?,
    val title: String?,
    val content: String?,
)
