/*
 * Resume state for WeChatPayLauncher.launch, with slots for a WeChatAppPayLaunchRequest and a
 * pending result. invokeSuspend records the delivered value and calls launch again with this
 * object.
 */
package app.commerce;

import p5.n_2;
import X4.c_2;

public final class ReminderContinuation extends c_2 {
    public WeChatAppPayLaunchRequest request;
    public n_2 pendingResult;
    public Object result;
    public int label;
    public final WeChatPayLauncher launcher;

    public ReminderContinuation(WeChatPayLauncher weChatPayLauncher, c_2 completion) {
        super(completion);
        this.launcher = weChatPayLauncher;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit is set as the resumption marker.
        label |= Integer.MIN_VALUE;
        return launcher.launch(null, this);
    }
}
