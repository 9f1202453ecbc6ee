/*
 * Resume state for ActivityPaymentLauncher.launch. The delivered value is kept in result and
 * launch is called again with this object.
 */
package app.commerce;

import X4.c_2;

public final class DeviceLinkContinuation extends c_2 {
    public Object result;
    public int label;
    public final ActivityPaymentLauncher launcher;

    public DeviceLinkContinuation(ActivityPaymentLauncher activityPaymentLauncher, c_2 completion) {
        super(completion);
        this.launcher = activityPaymentLauncher;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit tells launch it is being resumed, not started.
        label |= Integer.MIN_VALUE;
        return launcher.launch(null, this);
    }
}
