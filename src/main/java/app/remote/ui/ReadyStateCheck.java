/*
 * Answers whether a ControllerViewModel has reached a stored ConnectionState. Kinds 0 and 2 read
 * it as a SelectionCondition: true once its completion is done and its target matches the model's
 * last selection. Kind 1 and any other value read it as a BindingCondition: true when its binding
 * equals the preferred device id and its permit is the same object as appStatus.current().
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.jvm.functions.Function0;

public final class ReadyStateCheck implements Function0 {
    public final int kind;
    public final ConnectionState state;
    public final ControllerViewModel model;

    public ReadyStateCheck(ConnectionState connectionState, ControllerViewModel controllerViewModel, int i) {
        this.kind = i;
        this.state = connectionState;
        this.model = controllerViewModel;
    }

    @Override
    public final Object invoke() {
        boolean z = false;
        switch (this.kind) {
            case 0:
                ControllerViewModelCompanion companion = ControllerViewModel.Companion;
                // If the state holds the other condition type, this cast throws
                // ClassCastException.
                SelectionCondition selectionCondition = (SelectionCondition) this.state;
                // && short-circuits, so getLastSelection is read only after completion reports
                // done.
                return selectionCondition.completion.isDone() && selectionCondition.target.matches(this.model.getLastSelection());
            case 1:
                ControllerViewModelCompanion companion2 = ControllerViewModel.Companion;
                BindingCondition bindingCondition = (BindingCondition) this.state;
                // permit is compared by reference with ==, so an equal but distinct object gives
                // false. binding.equals throws NullPointerException when binding is null.
                if (bindingCondition.binding.equals(this.model.getPreferredDeviceId()) && bindingCondition.permit == this.model.appStatus.current()) {
                    z = true;
                }
                return Boolean.valueOf(z);
            case 2:
                ControllerViewModelCompanion companion3 = ControllerViewModel.Companion;
                SelectionCondition selectionCondition2 = (SelectionCondition) this.state;
                return selectionCondition2.completion.isDone() && selectionCondition2.target.matches(this.model.getLastSelection());
            default:
                ControllerViewModelCompanion companion4 = ControllerViewModel.Companion;
                BindingCondition bindingCondition2 = (BindingCondition) this.state;
                if (bindingCondition2.binding.equals(this.model.getPreferredDeviceId()) && bindingCondition2.permit == this.model.appStatus.current()) {
                    z = true;
                }
                return Boolean.valueOf(z);
        }
    }
}
