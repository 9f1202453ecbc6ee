/*
 * Calls KeyboardKt.KeyButton again with a key model, a modifier, two flags, a shape state and tap
 * and long-tap callbacks captured at construction. It uses the Composer supplied at invoke time.
 */
package app.remote.ui;

import app.controller2.Modifier2;
import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class ThemedScreenLambda implements Function2 {

    public final KeyModel config;
    public final Modifier2 modifier;
    public final boolean enabled;
    public final boolean visible;
    public final ModifierState shape;
    public final Function1 onTap;
    public final Function1 onLongTap;
    public final int changedBits;

    public ThemedScreenLambda(
            KeyModel config,
            Modifier2 modifier,
            boolean enabled,
            boolean visible,
            ModifierState shape,
            Function1 onTap,
            Function1 onLongTap,
            int changedBits
    ) {
        this.config = config;
        this.modifier = modifier;
        this.enabled = enabled;
        this.visible = visible;
        this.shape = shape;
        this.onTap = onTap;
        this.onLongTap = onLongTap;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // changedBits has 1 ORed in before ChangedFlags.of, so 8 becomes 9. onTap and onLongTap
        // share a type, so swapping them in the call would compile but reverse the two gestures.
        int n2 = ChangedFlags.of(this.changedBits | 1);

        KeyboardKt.KeyButton(this.config, this.modifier, this.enabled, this.visible, this.shape, this.onTap, this.onLongTap, composer, n2);

        return Unit.INSTANCE;
    }
}
