// Stand-in for Aliyun push's Huawei channel (com.alibaba.sdk.android.push), which no public registry
// serves: there is no Huawei push service here, so it registers nothing and reports success once
// AGConnect was initialized.
package com.alibaba.sdk.android.push.huawei

import android.app.Application
import com.huawei.agconnect.AGConnectInstance

object HuaWeiRegister {
    @JvmStatic
    fun register(application: Application): Boolean = AGConnectInstance.initialized
}
