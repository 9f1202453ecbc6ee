package app.session

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Bounded event journal of close codes. A code repeated within a second is dropped, at most
 * 128 entries are kept, and writes are coalesced and replace the file through a temporary one.
 */
internal class EventJournal(private val file: File) {
    private val clock = System::currentTimeMillis
    private val entries = ArrayDeque<Entry>()
    private val executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(1))
    private var pending = false
    private var version = 0L

    fun record(code: BrokerCloseReason) {
        synchronized(this) {
            val now = clock()
            val last = entries.lastOrNull()
            // The comparison is against the newest entry only. A negative gap from a clock step
            // back is recorded.
            if (last != null && last.code == code && now - last.atMs in 0 until 1_000) return
            entries.addLast(Entry(now, code))
            version++
            while (entries.size > 128) entries.removeFirst()
            // Only one flush is pending at a time. Later records are written by it or by its
            // reschedule.
            if (pending) return
            pending = true
        }
        executor.schedule({ flush() }, 250, TimeUnit.MILLISECONDS)
    }

    fun flush() {
        val snapshotVersion: Long
        val text = synchronized(this) {
            // The version is read with the text under the same lock, so the finally block can tell
            // whether entries changed since.
            snapshotVersion = version
            entries.joinToString(prefix = "{\"schemaVersion\":1,\"entries\":[", postfix = "]}") { entry ->
                "{\"at\":${entry.atMs},\"code\":\"${entry.code.name}\"}"
            }
        }
        try {
            // Text over 16 384 chars is not written, and the file keeps its previous contents.
            check(text.length <= 16_384)
            check(file.parentFile?.let { parent -> parent.isDirectory || parent.mkdirs() } == true)
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.writeText(text, Charsets.UTF_8)
            // The atomic rename means readers see either the old file or the complete new one.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Throwable) {
            // A failed write is not retried on its own; only newer entries schedule another flush.
        } finally {
            synchronized(this) {
                pending = false
                // A flush is rescheduled only if entries arrived during the write and the executor
                // is still running.
                if (version != snapshotVersion && !executor.isShutdown) {
                    pending = true
                    executor.schedule({ flush() }, 250, TimeUnit.MILLISECONDS)
                }
            }
        }
    }

}
