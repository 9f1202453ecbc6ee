package app.session

import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap

/**
 * One coalescing input queue of the control channel (pointer or wheel): the newest event not sent yet
 * ([pending], also read as [queue]), the job that will flush it ([timer]; dropping it keeps the event from going
 * out against a replaced source), and the sequences of this queue's inputs that wait for their InputAck.
 */
class InputQueue<T> {
    @Volatile
    var pending: T? = null

    /** The same pending event; a source switch discards it by setting null. */
    var queue: T?
        get() = pending
        set(value) { pending = value }

    @Volatile
    var timer: Job? = null

    val outstanding: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}
