package app.controller.actions

/** Which input of the controller screen holds the focus; ControllerAction kind 3 sets NONE when it clears the focus. Guess: NONE is the only value the code names. */
enum class FocusTarget { NONE }
