/*
 * Captures eight arguments for AttachmentUiKt.renderAttachment and replays them each time it is
 * invoked with a Composer. The same attachment rendering can therefore run again later with the
 * values fixed at construction.
 */
package app.remote.ui;

import app.core.functions.Function0;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class BoxedContentLambda implements Function2 {
    public final RemoteImageAttachmentState style;
    public final RemoteImagePanelLabels shape;
    public final boolean selected;
    public final float elevation;
    public final boolean enabled;
    public final Function0 onClick;
    public final Function0 content;
    public final Function0 icon;

    public BoxedContentLambda(RemoteImageAttachmentState style, RemoteImagePanelLabels shape, boolean selected, float elevation, boolean enabled, Function0 onClick, Function0 content, Function0 icon, int flags) {
        this.style = style;
		this.shape = shape;
		this.selected = selected;
		this.elevation = elevation;
		this.enabled = enabled;
		this.onClick = onClick;
		this.content = content;
		this.icon = icon;
    }

    /**
     * Casts the first argument to Composer and ignores the second. The last argument to
     * renderAttachment comes from ChangedFlags.of(1), not from the caller. Returns Unit.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
		Composer composer = (Composer) obj;

		int n2 = ChangedFlags.of(1);

		AttachmentUiKt.renderAttachment(style, shape, selected, elevation, enabled, onClick, content, icon, composer, n2);

		return Unit.INSTANCE;
    }
}
