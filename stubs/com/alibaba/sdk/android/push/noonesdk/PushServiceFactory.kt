// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: only the
// members the app calls.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
    @Volatile
    private var service: CloudPushService? = null

    @JvmStatic
    fun init(context: Context) {
        if (service == null) service = CloudPushService(context.applicationContext)
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService =
        checkNotNull(service) { "PushServiceFactory.init was not called" }
}
