/*
 * Wraps one RemoteInputTarget, set in the constructor and never reassigned.
 */
package app.remote.ui;

public final class AttachmentToken {
    public final RemoteInputTarget target;

    public AttachmentToken(RemoteInputTarget target) {
        this.target = target;
    }
}
