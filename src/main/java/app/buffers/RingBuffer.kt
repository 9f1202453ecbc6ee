package app.buffers

/** A fixed ring of the last [capacity] samples; once full, each new sample overwrites the oldest. */
class RingBuffer(val capacity: Int) {
    private val samples = arrayOfNulls<Any>(capacity)
}
