package app.remote.ui;

public final class RemoteImeRefusedException extends RuntimeException {
    public RemoteImeRefusedException() {
        // Suppression and writable stack trace are both disabled, so throwing this records no
        // trace.
        super("remote-ime-refused", null, false, false);
    }
}
