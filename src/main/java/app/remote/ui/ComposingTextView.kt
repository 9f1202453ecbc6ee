package app.remote.ui

/** The remote editor's input view as DeviceRowContent and ControllerActionLambda name it: [EditorInputView]. */
internal typealias ComposingTextView = EditorInputView
