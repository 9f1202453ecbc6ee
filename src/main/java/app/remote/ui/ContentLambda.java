/*
 * Captures the twelve arguments of AccountScreenKt.Content and makes that call from its
 * two-argument invoke, passing the first argument on as the composer. The constructor's last
 * argument, changedFlags, is not kept.
 */
package app.remote.ui;

public final class ContentLambda implements e5.e_2 {
    public final DiscoveredDeviceUi device;
    public final DeviceTaskAvailability taskAvailability;
    public final e5.a_2 onOpen;
    public final e5.a_2 onDismiss;
    public final boolean enabled;
    public final e5.a_2 onRetry;
    public final C0.q_2 modifier2;
    public final e5.a_2 onAction;
    public final boolean visible;
    public final e5.a_2 onSelect;
    public final boolean busy;
    public final PreparePowerMenuUi menu;

    public ContentLambda(
            DiscoveredDeviceUi device,
            DeviceTaskAvailability taskAvailability,
            e5.a_2 onOpen,
            e5.a_2 onDismiss,
            boolean enabled,
            e5.a_2 onRetry,
            C0.q_2 modifier2,
            e5.a_2 onAction,
            boolean visible, e5.a_2 onSelect, boolean busy, PreparePowerMenuUi menu, int changedFlags) {
        this.device = device;
        this.taskAvailability = taskAvailability;
        this.onOpen = onOpen;
        this.onDismiss = onDismiss;
        this.enabled = enabled;
        this.onRetry = onRetry;
        this.modifier2 = modifier2;
        this.onAction = onAction;
        this.visible = visible;
        this.onSelect = onSelect;
        this.busy = busy;
        this.menu = menu;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        // The second argument must be a Number or the cast throws ClassCastException, and its
        // value is read and dropped. The flags sent on are computed from q0.d_2.e0(1) on each
        // call.
        int changed = q0.d_2.e0(1);
        // Arguments go out in the same order the constructor takes them, so changing the parameter
        // order means changing this call and the constructor together.
        AccountScreenKt.Content(this.device, this.taskAvailability, this.onOpen, this.onDismiss, this.enabled, this.onRetry, this.modifier2, this.onAction, this.visible, this.onSelect, this.busy, this.menu, composer, changed);
        return R4.A_2.a;
    }
}
