// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no public registry serves: the base
// of the activity that a vendor-channel notification tap opens. The app's subclass reads the tap's
// extras itself.
package com.alibaba.sdk.android.push

import android.app.Activity

abstract class AndroidPopupActivity : Activity()
