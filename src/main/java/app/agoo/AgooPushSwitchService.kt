/*
 * Asks the server over the current ELS session to turn push delivery on or off for this app and
 * device, and maps the outcome to an ErrorCode. It reads the session from ConnectionManager and
 * builds a JSON command from the security box app key plus one device identifier. It sends the
 * command as UTF-8 bytes and parses the JSON reply. A missing session or an ElsException yields
 * ELS_CONNECTION_ERROR, a resultCode other than "success" yields ELS_SERVER_ERROR, and any other
 * exception yields ELS_INTERNAL_ERROR.
 */
package app.agoo

import android.content.Context
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl
import els.connection.ConnectionManager
import els.connection.ElsException
import error.ErrorCode2
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import text.StringUtils

object AgooPushSwitchService {
    private val LOGGER = AmsLogger.getLogger("AgooPushSwitchService")

    fun switchPush(context: Context, enablePush: Boolean): ErrorCode {
        val connectionStore = ConnectionManager.connectionStore
        val session = connectionStore.getSession().getSession()
        // Checked before any payload is built, so no request is attempted without a live session.
        if (session == null) {
            LOGGER.e("ELS connection not found")
            return ErrorCode2.ELS_CONNECTION_ERROR
        }

        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        val appKey = securityBoxService.getAppKey() ?: ""
        val deviceId = securityBoxService.getAgooDeviceId() ?: ""
        val utdid = AdapterUtilityImpl.getDeviceId(context) ?: ""
        val cmd = if (enablePush) "enablePush" else "disablePush"
        val jsonObject = JSONObject().apply {
            put("cmd", cmd)
            put("appKey", appKey)
            // Only one identifier is sent: the stored Agoo device id when it is non-empty,
            // otherwise the utdid, which is itself the empty string if the lookup returned null.
            if (!StringUtils.isEmpty(deviceId)) {
                put("deviceId", deviceId)
            } else {
                put("utdid", utdid)
            }
        }

        val jsonString = jsonObject.toString()
        LOGGER.i("Sending push switch request: $jsonString")

        val messageBytes = jsonString.toByteArray(StandardCharsets.UTF_8)

        val message = session.createMessage(4, messageBytes)

        try {
            val responseBytes = session.request(message)
            val responseString = String(responseBytes, StandardCharsets.UTF_8)
            LOGGER.i("Push switch response: $responseString")

            val jsonResponse = JSONObject(responseString)
            // A missing resultCode reads as the empty string and falls to the server-error branch;
            // a reply that is not valid JSON makes the constructor above throw, which the last
            // catch turns into an internal error.
            val resultCode = jsonResponse.optString("resultCode", "")

            if ("success" == resultCode) {
                LOGGER.i("Push switch success, enablePush=$enablePush")
                return ErrorCode2.SUCCESS
            } else {
                LOGGER.e("Push switch failed, resultCode=$resultCode")
                return ErrorCode2.ELS_SERVER_ERROR
            }
        } catch (e: ElsException) {
            LOGGER.e("Push switch failed: ${e.message}")
            return ErrorCode2.ELS_CONNECTION_ERROR
        } catch (e: Exception) {
            LOGGER.e("Push switch failed: ${e.message}")
            return ErrorCode2.ELS_INTERNAL_ERROR
        }
    }
}
