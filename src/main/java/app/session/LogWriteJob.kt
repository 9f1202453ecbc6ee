/*
 * Appends one timestamped sample to the current diagnostics store and rewrites the store's file
 * with the updated report. Trimming and serialization happen under SampleReport.sharedLock, so the
 * in-memory list and report stay consistent across jobs. The file is written outside the lock to a
 * temporary file, then moved into place under the lock. Errors during writing are swallowed,
 * leaving the previous file untouched.
 */
package app.session

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class LogWriteJob(
    val owner: RemoteSessionController,
    val offsetMs: Long,
    val atMs: Long,
    val sourceEpoch: Long,
    val sample: JsonObject,
) {
    suspend fun run() {
        val store = owner.diagnosticsStore ?: return
        var report = ""
        val appended =
            synchronized(SampleReport.sharedLock) {
                // A store that has been replaced since this job was created is left alone.
                if (store !== SampleReport.instance) return@synchronized false
                if (offsetMs < 0 || atMs < 0 || sourceEpoch < 0) return@synchronized false
                store.samples.addLast(
                    buildJsonObject {
                        put("offsetMs", offsetMs)
                        put("atMs", atMs)
                        put("sourceEpoch", sourceEpoch)
                        put("sample", sample)
                    },
                )
                // Only the newest 60 samples are kept; the oldest are dropped first.
                while (store.samples.size > 60) store.samples.removeFirst()
                report = SampleReport.toJson(store)
                // At least one sample is kept even if the report is still too long; the size check
                // below then skips the write.
                while (report.length > 131072 && store.samples.size > 1) {
                    store.samples.removeFirst()
                    report = SampleReport.toJson(store)
                }
                return@synchronized true
            }
        if (!appended) return
        var temp: File? = null
        runCatching {
            check(report.length <= 131072)
            val parent = store.file.parentFile
            check(parent != null && (parent.isDirectory || parent.mkdirs()))
            // The temporary file is created beside the target so the atomic move stays within one
            // directory.
            val file = File.createTempFile("native-receiver-", ".tmp", store.file.parentFile)
            temp = file
            file.writeText(report, Charsets.UTF_8)
            // The store is checked again because it may have been replaced while the text was
            // being written.
            synchronized(SampleReport.sharedLock) {
                if (store === SampleReport.instance) {
                    Files.move(
                        file.toPath(),
                        store.file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }
        }
        // After a successful move the temporary file no longer exists; otherwise this removes the
        // leftover.
        temp?.let { file -> runCatching { file.delete() } }
    }
}
