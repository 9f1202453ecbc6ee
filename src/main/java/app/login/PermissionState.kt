package app.login

/**
 * Camera permission as the QR scan screen sees it: granted, not asked yet, denied once (can ask
 * again) or blocked (only the system settings can grant it).
 */
enum class PermissionState {
    GRANTED,
    NEEDS_REQUEST,
    DENIED,
    BLOCKED,
}
