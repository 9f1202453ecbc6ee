/*
 * Runs one of four suspend actions on a ControllerViewModel, chosen by variant: launch a
 * SessionResetCoroutine job, clear the device registry, or report a removed device (variants 2 and
 * 3 both do the last). invoke casts the argument, builds a fresh copy through create that holds it
 * in value, runs the copy's invokeSuspend once, and returns R4.A_2.a; the receiver itself is never
 * run.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ViewModelSuspendLambda extends X4.i_2 implements e5.e_2 {
    /**
     * Set only on copies made by create; the instance invoke is called on keeps its own value
     * untouched.
     */
    public Object value;
    public final int variant;
    public final ControllerViewModel viewModel;

    public ViewModelSuspendLambda(ControllerViewModel model, V4.d_2 completion, int variant) {
        super(2, completion);
        this.variant = variant;
        this.viewModel = model;
    }

    /**
     * Copies keep viewModel and variant, but any variant other than 0 to 2 produces a variant-3
     * copy, so an instance built with 7 behaves as 3 from then on.
     */
    @Override
    public final V4.d_2 create(Object value, V4.d_2 completion) {
        switch (variant) {
            case 0: {
                ViewModelSuspendLambda copy = new ViewModelSuspendLambda(viewModel, completion, 0);
                copy.value = value;
                return copy;
            }
            case 1: {
                ViewModelSuspendLambda copy = new ViewModelSuspendLambda(viewModel, completion, 1);
                copy.value = value;
                return copy;
            }
            case 2: {
                ViewModelSuspendLambda copy = new ViewModelSuspendLambda(viewModel, completion, 2);
                copy.value = value;
                return copy;
            }
            default: {
                ViewModelSuspendLambda copy = new ViewModelSuspendLambda(viewModel, completion, 3);
                copy.value = value;
                return copy;
            }
        }
    }

    @Override
    public final Object invoke(Object rawValue, Object rawCompletion) {
        switch (variant) {
            case 0: {
                // The cast checks the argument type for this variant, so a wrong type throws
                // ClassCastException before anything runs; the copy's own return value is
                // discarded.
                ViewModelSuspendLambda copy = (ViewModelSuspendLambda) create((String) rawValue, (V4.d_2) rawCompletion);
                R4.A_2 unitResult = R4.A_2.a;
                copy.invokeSuspend(unitResult);
                return unitResult;
            }
            case 1: {
                ViewModelSuspendLambda copy = (ViewModelSuspendLambda) create((p5.v_2) rawValue, (V4.d_2) rawCompletion);
                R4.A_2 unitResult = R4.A_2.a;
                copy.invokeSuspend(unitResult);
                return unitResult;
            }
            case 2: {
                ViewModelSuspendLambda copy = (ViewModelSuspendLambda) create((devices.DeviceRemovalNotice) rawValue, (V4.d_2) rawCompletion);
                R4.A_2 unitResult = R4.A_2.a;
                copy.invokeSuspend(unitResult);
                return unitResult;
            }
            default: {
                ViewModelSuspendLambda copy = (ViewModelSuspendLambda) create((devices.DeviceRemovalNotice) rawValue, (V4.d_2) rawCompletion);
                R4.A_2 unitResult = R4.A_2.a;
                copy.invokeSuspend(unitResult);
                return unitResult;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (variant) {
            case 0: {
                W4.a_2 suspended = W4.a_2.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                String label = (String) this.value;
                ControllerViewModel viewModel = this.viewModel;
                p5.g0_2 job = viewModel.discoveryJob;
                // A new job is stored only when discoveryJob is null or its a() returns false;
                // otherwise the label is dropped and the existing job stays.
                if (job == null || !job.a()) {
                    // The new SessionResetCoroutine gets this call's label, and the job replaces
                    // the field, so later calls test this job.
                    viewModel.discoveryJob = p5.x.v(androidx.lifecycle.P_2.h(viewModel), null, null, new SessionResetCoroutine(viewModel, label, null), 3);
                }
                break;
            }
            case 1: {
                W4.a_2 suspended = W4.a_2.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                p5.v_2 scope = (p5.v_2) this.value;
                ControllerViewModel viewModel = this.viewModel;
                // clearAll runs under viewModel.lock; a Throwable from getValue or clearAll is
                // caught inside the synchronized block and handed to C.e_2.G.
                synchronized (viewModel.lock) {
                    try {
                        ((DeviceRegistry) viewModel.deviceRegistry.getValue()).clearAll();
                    } catch (Throwable error) {
                        C.e_2.G(error);
                    }
                }
                break;
            }
            case 2: {
                W4.a_2 suspended = W4.a_2.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                devices.DeviceRemovalNotice notice = (devices.DeviceRemovalNotice) this.value;
                ControllerViewModel viewModel = this.viewModel;
                ControllerViewModelCompanion companion = ControllerViewModel.Companion;
                // Variants 2 and 3 make the same call; they differ only in the variant constant
                // that create gives their copies.
                viewModel.onDeviceRemoved(notice);
                break;
            }
            default: {
                W4.a_2 suspended = W4.a_2.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                devices.DeviceRemovalNotice notice = (devices.DeviceRemovalNotice) this.value;
                ControllerViewModel viewModel = this.viewModel;
                ControllerViewModelCompanion companion = ControllerViewModel.Companion;
                viewModel.onDeviceRemoved(notice);
                break;
            }
        }
        return R4.A_2.a;
    }
}
