package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import com.obdavan.remote.controller.ControllerViewModel;

public final class LaunchSendTextAction implements Function4 {
    public final ControllerViewModel model;
    public final long id;

    public LaunchSendTextAction(ControllerViewModel controllerViewModel, long j) {
        this.model = controllerViewModel;
        this.id = j;
    }

    @Override
    public final Object c(Object p0, Object p1, Object p2, Object p3) {
        String str = (String) p0;
        String str2 = (String) p1;
        String str3 = (String) p2;
        String str4 = (String) p3;
        // Same launch as LaunchSendCommand, but as variant 1 and with four incoming strings. The
        // id is fixed at construction.
        p5.x.v(androidx.lifecycle.P_2.h(this.model), null, null, new RemoteSessionCoroutine(this.model, this.id, str, str2, str4, null, 1), 3);
        return Unit.INSTANCE;
    }
}
