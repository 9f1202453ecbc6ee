/*
 * Holds the attachment state, labels, enabled, elevation, selected and three e5.a_2 values. It
 * passes them to AttachmentUiKt.renderAttachment in that order, with 0 as the last argument.
 */
package app.remote.ui;

public final class ToggleButtonContent implements e5.e_2 {
    public final RemoteImageAttachmentState attachmentState;
    public final RemoteImagePanelLabels labels;
    public final boolean enabled;
    public final float elevation;
    public final boolean selected;
    public final e5.a_2 onClick;
    public final e5.a_2 leadingContent;
    public final e5.a_2 trailingContent;

    public ToggleButtonContent(RemoteImageAttachmentState remoteImageAttachmentState, RemoteImagePanelLabels remoteImagePanelLabels, boolean z, float f, boolean z2, e5.a_2 function0, e5.a_2 function02, e5.a_2 function03) {
        this.attachmentState = remoteImageAttachmentState;
        this.labels = remoteImagePanelLabels;
        this.enabled = z;
        this.elevation = f;
        this.selected = z2;
        this.onClick = function0;
        this.leadingContent = function02;
        this.trailingContent = function03;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        // Rendering is skipped, with only composer.T() called, when the low two bits equal 2 and
        // F() is true. For example, 2 or 6 with F() true skips rendering. A value of 3 always
        // renders, since 3 & 3 is 3.
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.F()) {
            e5.a_2 function0 = this.trailingContent;
            AttachmentUiKt.renderAttachment(this.attachmentState, this.labels, this.enabled, this.elevation, this.selected, this.onClick, this.leadingContent, function0, composer, 0);
        } else {
            composer.T();
        }
        return R4.A_2.a;
    }
}
