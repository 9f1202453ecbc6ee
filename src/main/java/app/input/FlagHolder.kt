package app.input

/** A mutable on/off flag that a callback sets (CallbackAction kind 1 writes the Boolean it is given). */
class FlagHolder(var flag: Boolean = false)
