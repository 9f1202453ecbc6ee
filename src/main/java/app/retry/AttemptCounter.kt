package app.retry

/** Counts the attempts made under one recovery ticket. */
class AttemptCounter(var count: Int = 0)
