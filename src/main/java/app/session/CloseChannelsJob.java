/*
 * Suspend lambda that closes the controller's channels only if the permit it captured is still
 * current and the controller's control channel is still the channel it captured. create copies
 * these captured values into a new instance for each continuation, and invoke builds that copy and
 * runs its body at once.
 */
package app.session;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import org.webrtc.DataChannel;

public final class CloseChannelsJob extends SuspendLambda implements Function2 {
    public final Permit $joinedPermit;
    public final RemoteSessionController controller;
    public final DataChannel $userChannel;

    public CloseChannelsJob(RemoteSessionController controller, Permit $joinedPermit, DataChannel $userChannel, Continuation $completion) {
        super(2, $completion);
        this.controller = controller;
        this.$joinedPermit = $joinedPermit;
        this.$userChannel = $userChannel;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        return new CloseChannelsJob(controller, $joinedPermit, $userChannel, $completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The scope argument is only cast and then dropped, since create keeps nothing but the
        // captured fields.
        CloseChannelsJob job = (CloseChannelsJob) create((CoroutineScope)p1, (Continuation) p2);
        Unit result = Unit.INSTANCE;
        // Returns Unit whatever invokeSuspend returns. The body has no suspension point, so it
        // always runs to the end here.
        job.invokeSuspend(result);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspendCoroutineIntrinsic = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the value passed in carries a failure.
        ResultKt.throwOnFailure($result);
        // Both checks are needed. If a newer permit or another channel has taken over,
        // closeChannels would close channels that no longer belong to the captured permit and
        // channel.
        if (controller.isCurrent($joinedPermit) && controller.controlChannel == $userChannel) {
            controller.closeChannels();
        }
        return Unit.INSTANCE;
    }
}
