/*
 * Launches an Alipay app payment from a weakly held Activity and maps the SDK result to a
 * PayOutcome. canLaunch gates every attempt. launch checks it again on the IO dispatcher before
 * the blocking payV2 call, and a flag shared by all instances lets only one launch run at a time.
 */
package app.commerce

import android.app.Activity
import com.alipay.sdk.app.PayTask
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivityPaymentLauncher internal constructor(
    private val sessionCheck: () -> Any?,
) : PaymentLauncher {
    var activityRef = WeakReference<Activity?>(null)

    /**
     * Any result from sessionCheck other than Boolean true, including null, counts as no session.
     */
    override fun canLaunch(): Boolean =
        ALIPAY_APP_ID.isNotBlank() &&
            sessionCheck() == true &&
            activityRef.get()?.let { activity -> !activity.isFinishing && !activity.isDestroyed } == true

    override suspend fun launch(request: AlipayAppLaunchRequest): PayOutcome {
        // A malformed timestamp makes Instant.parse throw, and a timestamp at or before now is
        // treated as expired.
        if (!canLaunch() || Instant.parse(request.timestamp) <= Instant.now()) return PayOutcome.FAILED
        val activity = activityRef.get() ?: return PayOutcome.FAILED
        if (!launching.compareAndSet(false, true)) return PayOutcome.FAILED
        return try {
            withContext(Dispatchers.IO) {
                if (!canLaunch() || activity.isFinishing || activity.isDestroyed) {
                    PayOutcome.FAILED
                } else {
                    // 9000 paid, 8000 and 6004 still processing: all are confirmed with the server later.
                    when (PayTask(activity).payV2(request.orderString, true)["resultStatus"]) {
                        "9000", "8000", "6004" -> PayOutcome.ACCEPTED
                        "6001" -> PayOutcome.CANCELLED
                        else -> PayOutcome.FAILED
                    }
                }
            }
        } finally {
            launching.set(false)
        }
    }

    private companion object {
        // Alipay app id; launching stays disabled while it is blank.
        const val ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID"
        /**
         * It lives in the companion, so every instance shares it, and a launch that overlaps
         * another gets FAILED.
         */
        val launching = AtomicBoolean(false)
    }
}
