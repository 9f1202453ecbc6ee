/*
 * Passes the id of a stored RemoteLagHint to one of three view model methods. Kind 0 calls
 * onRecordRemoved, kind 1 calls clearPendingDialog and any other kind calls clearRecordById.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewModelCallback implements Function0 {
    public final int kind;
    public final ControllerViewModel model;
    public final RemoteLagHint info;

    public ViewModelCallback(ControllerViewModel controllerViewModel, RemoteLagHint remoteLagHint, int i) {
        this.kind = i;
        this.model = controllerViewModel;
        this.info = remoteLagHint;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // info.id is read at invocation, not at construction. A null info throws
                // NullPointerException in every branch.
                this.model.onRecordRemoved(this.info.id);
                return Unit.INSTANCE;
            case 1:
                this.model.clearPendingDialog(this.info.id);
                return Unit.INSTANCE;
            default:
                this.model.clearRecordById(this.info.id);
                return Unit.INSTANCE;
        }
    }
}
