package app.remote.ui

/**
 * The name screens and actions of app.remote.ui give the controller's one UI state (subscriptions, disconnecting,
 * …): ControllerUiState.
 */
internal typealias ControllerState = ControllerUiState
