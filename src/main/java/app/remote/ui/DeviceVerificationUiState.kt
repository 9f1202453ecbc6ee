package app.remote.ui

/** The login-device SMS verification state under the name the dialogs give it. */
internal typealias DeviceVerificationUiState = LoginDeviceVerificationUiState
