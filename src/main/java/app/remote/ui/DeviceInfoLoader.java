/*
 * Runs one of three coroutine bodies, chosen by kind. Kind 0 invokes the photo function of a
 * RemoteImageActions, kind 1 builds an AccountDeviceClientInfo from an Application's screen width
 * and the Build fields, and any other kind invokes a stored e5.a_2. invoke builds a fresh instance
 * through create and runs invokeSuspend on it. Only kind 1 passes invokeSuspend's result back; the
 * other kinds return R4.A_2.a.
 */
package app.remote.ui;

import android.app.Application;
import android.os.Build;

import account.AccountDeviceClientInfo;

public final class DeviceInfoLoader extends X4.i_2 implements e5.c_2 {
    public final int kind;
    public final Object target;

    public DeviceInfoLoader(Object obj, V4.d_2 continuation, int i) {
        super(1, continuation);
        this.kind = i;
        this.target = obj;
    }

    /**
     * create copies kind and target into a new instance with the given continuation and casts
     * target to the type that kind expects. A target of the wrong type throws ClassCastException
     * here.
     */
    @Override
    public final V4.d_2 create(V4.d_2 continuation) {
        switch (this.kind) {
            case 0:
                return new DeviceInfoLoader((RemoteImageActions) this.target, continuation, 0);
            case 1:
                return new DeviceInfoLoader((Application) this.target, continuation, 1);
            default:
                return new DeviceInfoLoader((e5.a_2) this.target, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                DeviceInfoLoader deviceInfoLoader = (DeviceInfoLoader) create((V4.d_2) obj);
                R4.A_2 unit = R4.A_2.a;
                deviceInfoLoader.invokeSuspend(unit);
                return unit;
            case 1:
                return ((DeviceInfoLoader) create((V4.d_2) obj)).invokeSuspend(R4.A_2.a);
            default:
                DeviceInfoLoader deviceInfoLoader2 = (DeviceInfoLoader) create((V4.d_2) obj);
                R4.A_2 unit2 = R4.A_2.a;
                deviceInfoLoader2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W4.a_2 coroutineSingletons = W4.a_2.COROUTINE_SUSPENDED;
        switch (this.kind) {
            case 0:
                C.e_2.o0(obj);
                ((RemoteImageActions) this.target).photo.invoke();
                return R4.A_2.a;
            case 1:
                C.e_2.o0(obj);
                // A smallestScreenWidthDp of 600 or more gives "tablet". For example, 411 gives
                // "phone" and 800 gives "tablet".
                int i = ((Application) this.target).getResources().getConfiguration().smallestScreenWidthDp;
                String str = Build.VERSION.RELEASE;
                // Each Build field can be null and falls back to an empty string. With a null
                // MANUFACTURER and MODEL "X1", the second string becomes " X1", and a null RELEASE
                // gives "Android ".
                String str2 = str == null ? "" : str;
                String str3 = Build.MANUFACTURER;
                String str4 = str3 == null ? "" : str3;
                String str5 = Build.MODEL;
                String str6 = str5 != null ? str5 : "";
                LoginDeviceTarget loginDeviceTarget = TextSanitizer.DEFAULT_ACCOUNT;
                return new AccountDeviceClientInfo(i >= 600 ? "tablet" : "phone", TextSanitizer.sanitizeText(32, "Android ".concat(str2)), TextSanitizer.sanitizeText(64, str4 + " " + str6));
            default:
                C.e_2.o0(obj);
                ((e5.a_2) this.target).invoke();
                return R4.A_2.a;
        }
    }
}
