package app.login

/**
 * A state of the QR-login / host-binding screen (for example BindingWaiting or CodeEntry).
 */
interface Host
