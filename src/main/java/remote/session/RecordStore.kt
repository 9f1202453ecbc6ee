package remote.session

import android.os.SystemClock
import android.util.Log
import app.session.ConnectStage
import app.session.ConnectionFailureState
import app.session.StageTracker
import java.util.ArrayDeque

/** One recorded connect stage of a kernel connect attempt. */
class SessionRecord(
    val attempt: Long,
    val requestId: Long?,
    val stage: ConnectStage,
    val state: ConnectionFailureState,
    val elapsedRealtimeMs: Long = SystemClock.elapsedRealtime(),
) {
    /** The one-line form RemoteSession's request sender and the log take. */
    fun format(): UnifiedHostRequest =
        "attempt=$attempt request=${requestId ?: "-"} stage=${stage.label} state=${state.code} at=$elapsedRealtimeMs"
}

/**
 * The queue of session records that RemoteSession.publishRecord fills; [drain] runs on [executor] and writes each
 * record to the kernel timing log. Callers synchronize on the store for [pendingCount] and [drainScheduled].
 * The capacity of 256 records is a guess.
 */
class RecordStore(val tracker: StageTracker) {
    private val queue = ArrayDeque<SessionRecord>()
    var pendingCount = 0L
    var drainScheduled = false
    val executor: (() -> Unit) -> Unit = { task -> Thread(task, "session-records").apply { isDaemon = true }.start() }

    @Synchronized
    fun offer(record: SessionRecord): Boolean {
        if (queue.size >= 256) return false
        queue.addLast(record)
        return true
    }

    fun drain() {
        while (true) {
            val record = synchronized(this) {
                val next = queue.pollFirst()
                if (next == null) drainScheduled = false else pendingCount -= 1L
                next
            } ?: return
            runCatching { Log.i("CodowKernelTiming", record.format()) }
        }
    }

    /** Drains at once, on the caller's thread (app.session.IndexedRunnable). */
    fun flush() = drain()
}
