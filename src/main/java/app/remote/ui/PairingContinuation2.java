/*
 * Resume point for ControllerViewModel.connectToHost: invokeSuspend stores the resumed value, sets
 * the sign bit of label and calls connectToHost with the held view model, two nulls and this
 * object. host, hosts, pairingState and the other fields are not read or written here.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import com.obdavan.remote.controller.trust.PairedHost;

import java.util.List;

public final class PairingContinuation2 extends X4.c_2 {
    public ControllerViewModel controller;

    public final ControllerViewModel viewModel;

    public int label;
    public ConnectionOperationToken pairingState;
    public Object value;
    public PairedHost host;
    public List hosts;
    public String hostId;
    public Object entry;

    public PairingContinuation2(ControllerViewModel controllerViewModel, X4.c_2 continuation) {
        super(continuation);
        this.viewModel = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.connectToHost(this.viewModel, null, null, this);
    }
}
