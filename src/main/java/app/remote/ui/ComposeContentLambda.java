/*
 * Stores ten arguments for AccountScreenKt.ControllerContent, plus the caller's changed bits, and
 * calls that function again with whatever Composer it is given.
 */
package app.remote.ui;

import app.controller2.Modifier2;
import app.core.functions.Function0;
import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ComposeContentLambda implements Function2 {

    public final ControllerUiState state;
    public final ControllerViewModel viewModel;
    public final Function1 onEvent;
    public final MembershipEntry config;
    public final boolean enabled;
    public final Function0 onClick;
    public final Modifier2 modifier;
    public final boolean visible;
    public final Function0 onLong;
    public final Function0 onSwipe;
    /**
     * invoke ORs 1 into this value before passing it through ChangedFlags.of. For example, 6
     * becomes 7.
     */
    public final int changedBits;

    public ComposeContentLambda(ControllerUiState state, ControllerViewModel viewModel, Function1 onEvent, MembershipEntry config, boolean enabled, Function0 onClick, Modifier2 modifier, boolean visible, Function0 onLong, Function0 onSwipe, int changedBits) {
		this.state = state;
        this.viewModel = viewModel;
		this.onEvent = onEvent;
		this.config = config;
        this.enabled = enabled;
		this.onClick = onClick;
		this.modifier = modifier;
		this.visible = visible;
		this.onLong = onLong;
		this.onSwipe = onSwipe;
		this.changedBits = changedBits;
    }

    @Override
	public final Object invoke(Object obj, Object obj2) {
		// Only the Composer argument is used, and the second invoke argument is ignored. The call
		// must follow ControllerContent's parameter order exactly. enabled and visible are both
		// booleans, and onClick, onLong and onSwipe are all Function0, so swapping any of them
		// would still compile but wire up the wrong values.
		Composer composer = (Composer) obj;

		int n2 = ChangedFlags.of(this.changedBits | 1);

		AccountScreenKt.ControllerContent(
                this.state,
                this.viewModel,
                this.onEvent,
                this.config,
                this.enabled,
                this.onClick,
                this.modifier,
                this.visible,
                this.onLong,
                this.onSwipe,
                composer,
                n2
        );

		return Unit.INSTANCE;
	}
}
