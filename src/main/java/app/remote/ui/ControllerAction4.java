/*
 * Back-press callback built from the controller's view model, its UI state, a focus manager and
 * three MutableState holders captured at construction. Each invoke takes at most one branch,
 * checked in priority order, and always returns Unit. It exits or asks for confirmation only when
 * the image actions are off and panelMode is NONE.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.ui.focus.FocusManager;
import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.RemoteMediaState;

public final class ControllerAction4 implements Function0 {
   public final ControllerViewModel viewModel;

   public final ControllerUiState controllerState;

   public final FocusManager settingsTab;

   public final MutableState panelMode;

   public final MutableState previousPanelMode;

   public final Function0 onExit;

   public final RemoteImageActions imageActions;

   public final boolean sessionActive;

   public final RemoteMediaState mediaState;

   public final MutableState showExitDialog;

   public ControllerAction4(RemoteImageActions remoteImageActions, FocusManager focusOwner, boolean sessionActive, RemoteMediaState remoteMediaState, ControllerUiState controllerState, Function0 function0, ControllerViewModel controllerViewModel, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
      this.imageActions = remoteImageActions;
      this.settingsTab = focusOwner;
      this.sessionActive = sessionActive;
      this.mediaState = remoteMediaState;
      this.controllerState = controllerState;
      this.onExit = function0;
      this.viewModel = controllerViewModel;
      this.panelMode = mutableState;
      this.previousPanelMode = mutableState2;
      this.showExitDialog = mutableState3;
   }

   // Back handling: close image actions, leave the keys panel, close any panel, then exit or ask to confirm.
   @Override
   public final Object invoke() {
      // Open image actions take precedence: they are dismissed and panel state is left alone.
      RemoteImageActions remoteImageActions = this.imageActions;
      if (remoteImageActions.getEnabled()) {
         remoteImageActions.getDismiss().invoke();
      } else if (((PanelMode)this.panelMode.getValue()) == PanelMode.KEYS) {
         this.panelMode.setValue((PanelMode) this.previousPanelMode.getValue());
      } else if (((PanelMode)this.panelMode.getValue()) != PanelMode.NONE) {
         this.panelMode.setValue(PanelMode.NONE);
         this.settingsTab.clearFocus(false);
      } else if (!this.sessionActive && !this.mediaState.getTransportRecovering() && !this.controllerState.getDisconnecting()) {
         this.onExit.invoke();
         this.viewModel.resetSession();
      } else if (!this.controllerState.getDisconnecting() || this.sessionActive){
         this.showExitDialog.setValue(Boolean.TRUE);
      }

      return Unit.INSTANCE;
   }
}
