// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: only the
// members the app calls. There is no Aliyun server here: register gives this install a device id of
// its own (32 lowercase hex characters, kept in the app's preferences) instead of one from the service.
package com.alibaba.sdk.android.push

import android.content.Context
import java.util.UUID

class CloudPushService internal constructor(private val context: Context) {
    val deviceId: String?
        get() = preferences().getString(DEVICE_ID_KEY, null)

    fun register(context: Context, appKey: String, appSecret: String, callback: CommonCallback) {
        if (appKey.isBlank() || appSecret.isBlank()) {
            callback.onFailed("invalid-app-key", "app key and secret are required")
            return
        }
        val id = deviceId ?: UUID.randomUUID().toString().replace("-", "").also {
            preferences().edit().putString(DEVICE_ID_KEY, it).apply()
        }
        callback.onSuccess(id)
    }

    private fun preferences() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private companion object {
        const val PREFERENCES = "aliyun-push-stand-in"
        const val DEVICE_ID_KEY = "device-id"
    }
}
