/*
 * Registers the application for Huawei push by initializing AGConnect before HuaWeiRegister, then
 * returns the register call's Boolean result; included is a constant true flag.
 */
package com.obdavan.remote.controller.reminder

import android.app.Application
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.huawei.agconnect.AGConnectInstance

object ReminderHuaweiChannel {
    const val included: Boolean = true

    fun register(application: Application): Boolean {
        AGConnectInstance.initialize(application)
        return HuaWeiRegister.register(application)
    }
}
