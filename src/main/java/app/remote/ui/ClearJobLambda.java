/*
 * A one-argument callback that clears a ControllerViewModel reference to one particular Job, and
 * kind picks which field or collection is cleared. The argument is cast to Throwable but not
 * otherwise read, so the same cleanup runs whatever value arrives. A null passes the cast.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ClearJobLambda implements Function1 {
    public final int kind;
    public final ControllerViewModel viewModel;
    public final Job flow;

    public ClearJobLambda(ControllerViewModel controllerViewModel, Job job, int i) {
        this.kind = i;
        this.viewModel = controllerViewModel;
        this.flow = job;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Throwable th = (Throwable) obj;
        // kind 0 removes the job from pendingKeys. Kinds 1, 2 and 3 clear retryJob, captureJob3
        // and connectJob5, and any other value clears connectJob4.
        switch (i) {
            case 0: {
                this.viewModel.pendingKeys.remove(this.flow);
                return Unit.INSTANCE;
            }
            case 1: {
                ControllerViewModel controllerViewModel = this.viewModel;
                // The identity check leaves a different job that is already stored in the field in
                // place, so only the job this callback was built with is cleared.
                if (controllerViewModel.retryJob == this.flow) {
                    controllerViewModel.retryJob = null;
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ControllerViewModel controllerViewModel = this.viewModel;
                if (controllerViewModel.captureJob3 == this.flow) {
                    controllerViewModel.captureJob3 = null;
                }
                return Unit.INSTANCE;
            }
            case 3: {
                ControllerViewModel controllerViewModel = this.viewModel;
                if (controllerViewModel.connectJob5 == this.flow) {
                    controllerViewModel.connectJob5 = null;
                }
                return Unit.INSTANCE;
            }
            default: {
                ControllerViewModel controllerViewModel = this.viewModel;
                if (controllerViewModel.connectJob4 == this.flow) {
                    controllerViewModel.connectJob4 = null;
                }
                return Unit.INSTANCE;
            }
        }
    }

}
