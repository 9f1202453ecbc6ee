/*
 * Stores the arguments for one of two Compose calls and replays that call on invoke. Kind 0
 * renders ControllerScreenKt.MediaControllerPanel from controller, media and view-model state.
 * Kind 1, through the default branch, shows CoroutineUtils.showDismissibleSheet. The Object fields
 * content and extra to extra4 hold different types per kind and are cast back in invoke. modifier,
 * callback, enabled, visible and index are shared by both kinds.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.common.CoroutineUtils;
import remote.session.RemoteMediaState;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TerminalStepper implements Function2 {
    public final int kind;
    public final Object content;
    /**
     * modifier and callback are typed fields used by both kinds; for kind 1, callback holds the
     * dismiss handler.
     */
    public final C0.q_2 modifier;
    public final Function0 callback;
    public final boolean enabled;
    public final boolean visible;
    public final int index;

    public final Object extra;
    public final Object extra2;
    public final Object extra3;
    public final Object extra4;

    /**
     * Sets kind 0. content holds the ControllerUiState, and extra to extra4 hold mediaState,
     * viewModel, action and onChange in that order.
     */
    public TerminalStepper(ControllerUiState uiState, RemoteMediaState mediaState, ControllerViewModel viewModel,
            C0.q_2 modifier, Function0 callback, Function0 action, Function1 onChange, boolean enabled,
            boolean visible, int unusedMask, int index) {
        this.kind = 0;
        this.content = uiState;
        this.extra = mediaState;
        this.extra2 = viewModel;
        this.modifier = modifier;
        this.callback = callback;
        this.extra3 = action;
        this.extra4 = onChange;
        this.enabled = enabled;
        this.visible = visible;
        this.index = index;
    }

    /**
     * Sets kind 1. onDismiss becomes callback and header becomes content, while config, the two
     * styles and state fill extra to extra4.
     */
    public TerminalStepper(boolean enabled, Function0 onDismiss, y0.a_2 header, C0.q_2 modifier,
            boolean visible, J0.Q_2 config, n0.T0_2 primaryStyle, n0.U0_2 secondaryStyle, X.o_2 state, int index) {
        this.kind = 1;
        this.enabled = enabled;
        this.callback = onDismiss;
        this.content = header;
        this.modifier = modifier;
        this.visible = visible;
        this.extra = config;
        this.extra2 = primaryStyle;
        this.extra3 = secondaryStyle;
        this.extra4 = state;
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0: {
                ControllerUiState uiState = (ControllerUiState) this.content;
                RemoteMediaState mediaState = (RemoteMediaState) this.extra;
                ControllerViewModel viewModel = (ControllerViewModel) this.extra2;
                Function0 action = (Function0) this.extra3;
                Function1 onChange = (Function1) this.extra4;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                // Kind 0 passes a changed value built from the literal 1 and gives index as a
                // separate final argument.
                ControllerScreenKt.MediaControllerPanel(uiState, mediaState, viewModel, this.modifier, this.callback,
                        action, onChange, this.enabled, this.visible, composer, q0.d_2.e0(1), this.index);
                break;
            }
            default: {
                y0.a_2 header = (y0.a_2) this.content;
                J0.Q_2 config = (J0.Q_2) this.extra;
                n0.T0_2 primaryStyle = (n0.T0_2) this.extra2;
                n0.U0_2 secondaryStyle = (n0.U0_2) this.extra3;
                X.o_2 state = (X.o_2) this.extra4;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                // Kind 1 instead folds index into the changed value as index | 1 and passes
                // nothing after it.
                CoroutineUtils.showDismissibleSheet(this.enabled, this.callback, header, this.modifier, this.visible,
                        config, primaryStyle, secondaryStyle, state, composer, q0.d_2.e0(this.index | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
