// Stand-in for Aliyun push's AgooChannel (served only from Aliyun's own repository): the members that
// els.connection calls, as the channel that hears the ELS connection's events.
package com.alibaba.sdk.android.push.agoo

interface AgooChannel {
    fun onConnected()

    fun onConnecting()

    /** [reason] is one of els.connection.KeyNames. */
    fun onClosed(reason: Int)

    fun onDisconnected(reason: String)
}
