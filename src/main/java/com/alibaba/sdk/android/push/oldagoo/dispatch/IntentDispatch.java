/*
 * Routes a push intent either to a lazily built binder dispatcher or to a plain startService call,
 * depending on the app's target SDK. The target SDK is read once from the application info and
 * cached in a static field on CoroutineScopeFactory, where -1 means not yet read. The dispatcher
 * is also static, so later calls reuse it.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import G5.KeyNames;
import G5.PaymentLauncherCompanionClass;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import b4.CoroutineScopeFactory;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

public class IntentDispatch {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("IntentDispatch");
    /**
     * Built on the first dispatch that needs it and reused afterwards.
     */
    private static PaymentLauncherCompanionClass binderDispatcher;

    /**
     * A null context or intent is only logged. Exceptions from dispatching are logged here and
     * never rethrown to the caller.
     */
    public static void dispatchIntent(final Context context, final Intent intent, final String intentId) {
        if (context == null || intent == null) {
            LOGGER.e("dispatchIntent context or intent is null");
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            boolean result = false;
            if (appContext != null) {
                if (CoroutineScopeFactory.targetSdk == -1) {
                    CoroutineScopeFactory.targetSdk = appContext.getApplicationInfo().targetSdkVersion;
                }
                // Example: a targetSdkVersion of 26 or 34 selects the binder dispatcher, while 25
                // falls back to startService.
                result = CoroutineScopeFactory.targetSdk >= Build.VERSION_CODES.O;
            }
            // Apps targeting API 26 or higher dispatch through the binder dispatcher instead of startService
            if (result) {
                if (binderDispatcher == null) {
                    binderDispatcher = new PaymentLauncherCompanionClass(new KeyNames(appContext));
                }
                binderDispatcher.dispatch(intentId, intent);
            } else {
                LOGGER.i("dispatchIntent start service ");
                appContext.startService(intent);
            }
        } catch (Exception e) {
            LOGGER.e("dispatchIntent method call with exception " + e.toString());
            e.printStackTrace();
        }

    }
}
