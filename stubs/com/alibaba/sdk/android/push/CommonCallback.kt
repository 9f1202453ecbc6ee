// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: only the
// members the app calls. See README "Stand-ins".
package com.alibaba.sdk.android.push

/** Result callback of a push-service call. */
interface CommonCallback {
    fun onSuccess(response: String?)

    fun onFailed(errorCode: String?, errorMessage: String?)
}
