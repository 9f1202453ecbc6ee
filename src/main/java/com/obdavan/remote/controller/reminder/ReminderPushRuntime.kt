package com.obdavan.remote.controller.reminder

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.OppoRegister
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Push registration and background scheduling of reminders. The push keys are settings (system
 * properties "codow.reminder.*", blank by default): FCM needs its four public values; Aliyun, for
 * the "cn" distribution channel, its app key and secret plus optional OPPO and Huawei channels.
 * FCM is used when it is configured, else Aliyun; with neither, reminders are not configured.
 */
object ReminderPushRuntime {
    private const val TAG = "ReminderPushRuntime"
    private const val SETUP_WORK = "codow-reminder-setup"
    private const val WAKE_WORK = "codow-reminder-wake"

    private val lock = Any()
    private var initialized = false
    private val aliyunReadiness = ReminderRegistrationReadiness()

    private fun setting(name: String): String = System.getProperty("codow.reminder.$name").orEmpty()

    private fun fcmConfiguration(): ReminderFcmPublicConfiguration? {
        val values = listOf("fcm.applicationId", "fcm.apiKey", "fcm.projectId", "fcm.senderId").map(::setting)
        if (values.any(String::isBlank)) return null
        return runCatching {
            ReminderFcmPublicConfiguration(values[0], values[1], values[2], values[3]).validated()
        }.getOrNull()
    }

    private fun aliyunConfiguration(): ReminderAliyunConfiguration? {
        if (!ReminderPushFlavorPolicy.aliyunAllowed(setting("distributionChannel").ifBlank { "cn" })) return null
        return runCatching {
            ReminderAliyunConfiguration.resolve(
                appKey = setting("aliyun.appKey"),
                appSecret = setting("aliyun.appSecret"),
                oppoAppKey = setting("oppo.appKey"),
                oppoAppSecret = setting("oppo.appSecret"),
                huaweiAppId = setting("huawei.appId"),
            )
        }.getOrNull()
    }

    fun configured(): Boolean = fcmConfiguration() != null || aliyunConfiguration() != null

    /** True when Aliyun registers a phone-maker channel, which shows notices on its own. */
    fun vendorChannelConfigured(): Boolean = fcmConfiguration() == null &&
        aliyunConfiguration()?.let { reminderVendorRegistrations(it, ReminderHuaweiChannel.included) }
            .orEmpty().isNotEmpty()

    /** Starts the configured push SDK once per process; false when nothing is configured or it fails. */
    fun initialize(context: Context): Boolean = synchronized(lock) {
        if (initialized) return true
        val appContext = context.applicationContext
        val fcm = fcmConfiguration()
        val aliyun = aliyunConfiguration()
        initialized = runCatching {
            when {
                fcm != null -> {
                    if (FirebaseApp.getApps(appContext).isEmpty()) {
                        FirebaseApp.initializeApp(
                            appContext,
                            FirebaseOptions.Builder()
                                .setApplicationId(fcm.applicationId)
                                .setApiKey(fcm.apiKey)
                                .setProjectId(fcm.projectId)
                                .setGcmSenderId(fcm.senderId)
                                .build(),
                        )
                    }
                    true
                }
                aliyun != null -> {
                    PushServiceFactory.init(appContext)
                    // A vendor channel that fails to register leaves Aliyun's own channel working.
                    reminderVendorRegistrations(aliyun, ReminderHuaweiChannel.included).forEach { channel ->
                        attemptOptionalReminderVendorRegistration {
                            when (channel) {
                                ReminderVendorChannel.OPPO -> aliyun.oppo?.let {
                                    OppoRegister.register(appContext, it.appKey, it.appSecret)
                                }
                                ReminderVendorChannel.HUAWEI ->
                                    (appContext as? Application)?.let(ReminderHuaweiChannel::register)
                            }
                        }
                    }
                    true
                }
                else -> false
            }
        }.getOrElse { error ->
            Log.w(TAG, "push runtime setup failed", error)
            false
        }
        initialized
    }

    /** Schedules the registration and inbox sync, replacing one not yet run. */
    fun enqueue(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(SETUP_WORK, ExistingWorkPolicy.REPLACE, syncRequest(expedited = false))
    }

    /** Schedules an inbox sync for a push wake; wakes that arrive while one runs are queued behind it. */
    fun enqueueWake(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                WAKE_WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                syncRequest(expedited = ReminderPushFlavorPolicy.expeditedWakeWork()),
            )
    }

    /** Stops scheduled reminder work, for sign-out or when reminders are turned off. */
    fun disable(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(SETUP_WORK)
        workManager.cancelUniqueWork(WAKE_WORK)
    }

    private fun syncRequest(expedited: Boolean): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(ReminderBackgroundWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .apply { if (expedited) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
            .build()

    /** This install's push token from the configured provider, while the registration stays current. */
    internal suspend fun token(context: Context, requireCurrent: suspend () -> Boolean): ReminderPushToken {
        requireCurrentReminderRegistration(requireCurrent)
        check(initialize(context)) { "reminder-push-not-configured" }
        val token = if (fcmConfiguration() != null) {
            ReminderPushToken("fcm", fcmToken())
        } else {
            val service = PushServiceFactory.getCloudPushService()
            ReminderPushToken("aliyun", aliyunReadiness.await { callback -> registerAliyun(context, service, callback) })
        }
        requireCurrentReminderRegistration(requireCurrent)
        return token
    }

    private suspend fun fcmToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                continuation.resume(task.result)
            } else {
                continuation.resumeWithException(task.exception ?: IllegalStateException("reminder-fcm-token-missing"))
            }
        }
    }

    /** Registers with Aliyun; a failure is temporary, so the readiness keeps waiting. */
    internal fun registerAliyun(context: Context, service: CloudPushService, callback: ReminderRegistrationReadiness.Callback) {
        val aliyun = checkNotNull(aliyunConfiguration()) { "reminder-push-not-configured" }
        service.register(context.applicationContext, aliyun.appKey, aliyun.appSecret, object : CommonCallback {
            override fun onSuccess(response: String?) {
                service.deviceId?.let(callback::succeeded) ?: callback.temporarilyFailed()
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                callback.temporarilyFailed()
            }
        })
    }

    /** Logs the failed stage; the cause's text stays out of the log. */
    fun recordRegistrationFailure(origin: ReminderRegistrationOrigin, error: Throwable) {
        Log.w(TAG, "reminder registration failed: ${origin.wireValue} ${reminderRegistrationDiagnosticStage(error)}")
    }
}
