// Stand-in for Huawei AppGallery Connect (com.huawei.agconnect), which no public registry serves:
// only the member the app calls.
package com.huawei.agconnect

import android.content.Context

object AGConnectInstance {
    @Volatile
    internal var initialized: Boolean = false
        private set

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }
}
