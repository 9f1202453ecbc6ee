/*
 * Calls AttachmentUiKt.showDoneButton again with a duration and a content callback fixed at
 * construction, the Composer from invoke, and flags from ChangedFlags.of(1). The second invoke
 * argument is ignored.
 */
package app.remote.ui;

import app.core.functions.Function0;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class TimedContentLambda implements Function2 {
    public final long duration;
    public final Function0 content;

    public TimedContentLambda(long duration, Function0 content, int flags) {
        this.duration = duration;
        this.content = content;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;

        int n2 = ChangedFlags.of(1);

        AttachmentUiKt.showDoneButton(this.duration, this.content, composer, n2);

        return Unit.INSTANCE;
    }
}
