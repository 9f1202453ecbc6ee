// Stand-in for Aliyun push's OPPO channel (com.alibaba.sdk.android.push), which no public registry
// serves: it only checks and accepts the app's OPPO credentials, as there is no OPPO push service here.
package com.alibaba.sdk.android.push.register

import android.content.Context

object OppoRegister {
    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String) {
        require(appKey.isNotBlank() && appSecret.isNotBlank()) { "oppo-register-credentials-missing" }
    }
}
