/*
 * Calls ControllerScreenKt.ActionButton again with a title, subtitle, two flags, a level and a
 * content callback captured at construction. It uses the Composer supplied at invoke time.
 */
package app.remote.ui;

import app.core.functions.Function0;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class ComposeWrapperLambda implements Function2 {
    public final String title;
    public final String subtitle;
    public final boolean enabled;
    public final boolean visible;
    public final int level;
    public final Function0 content;
    public final int changedBits;
    public final int defaultBits;

    public ComposeWrapperLambda(String title, String subtitle, boolean enabled, boolean visible, int level, Function0 content, int changedBits, int defaultBits) {
        this.title = title;
		this.subtitle = subtitle;
		this.enabled = enabled;
		this.visible = visible;
		this.level = level;
		this.content = content;
		this.changedBits = changedBits;
		this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
		Composer composer = (Composer) obj;

		// changedBits is ORed with 1 before ChangedFlags.of, so 4 becomes 5, and defaultBits is
		// passed unchanged as the last argument. Title and subtitle are both Strings, so their
		// order must match ActionButton's.
		int n2 = ChangedFlags.of(this.changedBits | 1);

		ControllerScreenKt.ActionButton(this.title, this.subtitle, this.enabled, this.visible, this.level, this.content, composer, n2, this.defaultBits);

		return Unit.INSTANCE;
    }
}
