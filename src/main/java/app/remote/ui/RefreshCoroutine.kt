/*
 * Call the view model's authenticator for a device only while the caller's isActive check holds.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

suspend fun fetchAccessToken(deviceId: String, isActive: () -> Boolean, viewModel: ControllerViewModel): String? {
        if (!isActive()) return null
        val token = viewModel.authenticator.loadSession(deviceId) ?: return null
        // isActive is checked again after the suspending load, so a caller that stopped meanwhile
        // gets null.
        return token.accessToken.takeIf { _ -> isActive() }
    }

suspend fun checkSessionIfAllowed(deviceId: String, isActive: () -> Boolean, viewModel: ControllerViewModel) {
        if (isActive()) {
            viewModel.authenticator.checkSession(deviceId)
        }
    }
