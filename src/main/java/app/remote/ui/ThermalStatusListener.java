/*
 * Calls launchStateSync on the view model for every thermal status change, whatever the new status
 * value is.
 */
package app.remote.ui;

import android.os.PowerManager;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final ControllerViewModel model;

    public ThermalStatusListener(ControllerViewModel controllerViewModel) {
        this.model = controllerViewModel;
    }

    @Override
    public final void onThermalStatusChanged(int i) {
        ControllerViewModelCompanion companion = ControllerViewModel.Companion;
        this.model.launchStateSync();
    }
}
