package app.remote.ui

/** The type of ControllerViewModel's companion object as the Java callers name it (`ControllerViewModelCompanion companion = ControllerViewModel.Companion`). */
abstract class ControllerViewModelCompanion
