/*
 * Builds the JSON register command for the Agoo channel and interprets the server's reply; nothing
 * here sends a request. buildRegisterRequest gathers the app key, utdid, app version, package
 * name, notification state, an EMUI version string and the device brand and model into one JSON
 * string. parseRegisterResponse takes the reply text and, on success, stores the returned device
 * id, the utdid and SDK_VERSION in the security box service, the same service
 * AgooPushSwitchService queries with getAgooDeviceId.
 */
package app.agoo

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl
import error.ErrorCode2
import log.LogHelper
import org.json.JSONObject
import pkg.PackageUtils

object AgooRegisterService {
    private val LOGGER = AmsLogger.getLogger("AgooRegisterService")

    /**
     * Sent in every register request and stored with the device id on success, so the stored value
     * matches what was registered.
     */
    private const val SDK_VERSION = "4.0.0"
    private const val TTID = "aliyun"

    fun buildRegisterRequest(context: Context): String {
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        val appKey = securityBoxService.getAppKey() ?: ""
        val utdid = AdapterUtilityImpl.getDeviceId(context) ?: ""
        val packageInfo = PackageUtils.of(context).getPackageInfo()
        val appVersion = packageInfo?.versionName ?: ""
        val packageName = context.getPackageName()
        val notifyEnable = AdapterUtilityImpl.isNotificationEnabled(context)

        // Read the EMUI version from the hidden SystemProperties class
        val emuiLogger = LogHelper.LOGGER
        // SystemProperties.get is looked up by reflection with a single String parameter; invoke
        // receives the Class object as its receiver, which a static method ignores.
        val parameterTypes = arrayOf<Class<*>>(String::class.java)
        val args = arrayOf<Any?>("ro.build.version.emui")
        var emuiVersion: String?
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            emuiVersion = systemProperties.getDeclaredMethod("get", *parameterTypes)
                .invoke(systemProperties, *args) as String?
            emuiLogger.d("getEmuiVersion result:$emuiVersion")
            // Null and empty results both become the empty string, as does any reflection failure
            // below, so romInfo is never null and the request never fails for lack of it.
            if (TextUtils.isEmpty(emuiVersion)) {
                emuiVersion = ""
            }
        } catch (e: Exception) {
            emuiLogger.e("getEmuiVersion", e)
            emuiVersion = ""
        }
        val romInfo = emuiVersion ?: ""
        val brand = Build.BRAND
        val model = Build.MODEL

        val jsonObject = JSONObject().apply {
            put("cmd", "register")
            put("appKey", appKey)
            put("utdid", utdid)
            put("appVersion", appVersion)
            put("sdkVersion", SDK_VERSION)
            put("ttid", TTID)
            put("packageName", packageName)
            put("notifyEnable", notifyEnable)
            put("romInfo", romInfo)
            put("c0", brand)
            put("c1", model)
        }

        return jsonObject.toString()
    }

    fun parseRegisterResponse(responseString: String, utdid: String?): ErrorCode {
        // The constructor throws JSONException on malformed text; this method does not catch it,
        // so the caller receives it.
        val jsonResponse = JSONObject(responseString)
        val resultCode = jsonResponse.optString("resultCode", "")

        if ("success" == resultCode) {
            // optString with a null fallback gives null when the key is absent, so a success reply
            // without deviceId still returns SUCCESS but stores nothing.
            val deviceId: String? = jsonResponse.optString("deviceId", null)
            LOGGER.i("AGOO register success, deviceId=$deviceId")

            if (deviceId != null) {
                val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
                securityBoxService.storeAgooDeviceId(deviceId)
                // The utdid is stored as passed in, including null; all three values are stored
                // together and only when a device id came back.
                securityBoxService.storeUTDIDForAgoo(utdid)
                securityBoxService.storeSDKVersionForAgoo(SDK_VERSION)
            }

            return ErrorCode2.SUCCESS
        } else {
            LOGGER.e("AGOO register failed, resultCode=$resultCode")
            return ErrorCode2.ELS_SERVER_ERROR
        }
    }
}
