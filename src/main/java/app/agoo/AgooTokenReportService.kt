/*
 * Reports a third-party push token to the server over the current ELS session and returns whether
 * the request went through. The JSON payload carries the token and its type, the app key, the
 * utdid and SDK versions. The reply is not read, so true means only that session.request returned
 * without throwing an ElsException.
 */
package app.agoo

import android.content.Context
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl
import els.connection.ConnectionManager
import els.connection.ElsException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object AgooTokenReportService {
    private val LOGGER = AmsLogger.getLogger("AgooTokenReportService")

    fun reportToken(
        context: Context,
        tokenType: String,
        token: String,
        sdkVersion: String?,
        vendorSdkVersion: String?
    ): Boolean {
        val connectionStore = ConnectionManager.connectionStore
        val session = connectionStore.getSession().getSession()
        if (session == null) {
            LOGGER.e("ELS connection not found")
            return false
        }

        val appKey = SecurityBoxServiceFactory.getSecurityBoxService().getAppKey() ?: ""
        val deviceId = AdapterUtilityImpl.getDeviceId(context) ?: ""

        val jsonObject = JSONObject().apply {
            // A null sdkVersion falls back to the literal 4.0.0, while a null vendorSdkVersion is
            // simply left out of the payload.
            put("sdkVer", sdkVersion ?: "4.0.0")
            put("thirdTokenType", tokenType)
            put("token", token)
            put("appkey", appKey)
            put("utdid", deviceId)
            if (vendorSdkVersion != null) {
                put("vendorSdkVersion", vendorSdkVersion)
            }
        }

        val jsonString = jsonObject.toString()
        LOGGER.i("Sending token report request: $jsonString")

        val messageBytes = jsonString.toByteArray(StandardCharsets.UTF_8)

        val message = session.createMessage(3, messageBytes)

        try {
            // Exceptions other than ElsException are not caught here and propagate to the caller.
            session.request(message)
            return true
        } catch (e: ElsException) {
            LOGGER.e("Token report failed: ${e.message}")
            return false
        }
    }
}
