package app.session

import java.util.concurrent.Executors

/**
 * One record of a session's progress that RemoteSession.publishRecord sends (as [format]) and queues in a
 * [RecordStore]. Its fields are a guess from that caller: a kind, when it happened, and named values.
 */
class SessionRecord(
    val kind: String,
    val atMs: Long,
    val fields: Map<String, String> = emptyMap(),
) {
    /** One line: the kind, the time and each field as name=value. */
    fun format(): String =
        (listOf(kind, atMs.toString()) + fields.map { (name, value) -> "$name=$value" }).joinToString(" ")
}

/**
 * The queue behind RemoteSession.publishRecord: records wait here, at most [CAPACITY] of them, until a drain,
 * which [executor] runs off the caller's thread and which hands them to [listener]. The caller holds the store's
 * lock while it offers a record and counts it in [pendingCount]; [drainScheduled] keeps one drain pending at a
 * time.
 */
class RecordStore(val tracker: StageTracker) {
    private val queue = ArrayDeque<SessionRecord>()

    @JvmField
    var pendingCount = 0L

    @JvmField
    var drainScheduled = false

    /** Where drained records go; they are dropped while none is set. */
    @Volatile
    var listener: ((SessionRecord) -> Unit)? = null

    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "CodowSessionRecords").apply { isDaemon = true }
    }

    /** Runs a drain on the store's own daemon thread. */
    val executor: (() -> Unit) -> Unit = { task -> worker.execute(task) }

    /** Queues [record]; false when the queue is full. */
    @Synchronized
    fun offer(record: SessionRecord): Boolean {
        if (queue.size >= CAPACITY) return false
        queue.addLast(record)
        return true
    }

    /** Takes every queued record and hands each to [listener]; a failing listener does not stop the others. */
    fun drain() {
        val batch = synchronized(this) {
            drainScheduled = false
            pendingCount = 0L
            queue.toList().also { queue.clear() }
        }
        val sink = listener ?: return
        for (record in batch) runCatching { sink(record) }
    }

    /** Drains at once, on the caller's thread ([IndexedRunnable]). */
    fun flush() = drain()

    companion object {
        /** At most this many records wait (a guess: no caller gives the bound). */
        const val CAPACITY = 256
    }
}
