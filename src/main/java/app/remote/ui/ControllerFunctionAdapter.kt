package app.remote.ui

// A one-argument callback handed to Java callers (ResultMapper) and to PreviewTunnel (onReady, onClosed).
fun interface ControllerFunctionAdapter {
    operator fun invoke(value: Any?)
}
