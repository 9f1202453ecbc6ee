package app.task

/**
 * The device access exchange as the evlabex DeviceAccessClient names it.
 */
typealias DeviceAuthenticator = AccessTokenRequest
