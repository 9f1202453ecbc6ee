package app.session

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.terminal.SessionStatus
import app.terminal.TerminalSession
import datastore.DataStoreHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.VideoTrack

// The app's coroutine bodies that SuspendLambdaBody.kt holds as compiler output (its kinds 1, 2, 13,
// 18, 19 and 21), in their Kotlin form. SessionHost is RemoteSessionController, StreamSession is Permit,
// app.tabs.Session is TerminalSession. Kinds 0, 4, 14, 15 and 17 wait on packages that no file holds
// (app.common, app.codec, app.devices, app.store, billing) and have no caller; the other kinds copy
// library internals.

/**
 * Kind 1: publishes a level while the session and its video track are still current. The level goes to
 * [RemoteSessionController.refreshRate], the one Int state beside the track (a guess).
 */
fun publishTrackStatus(host: RemoteSessionController, session: Permit, track: VideoTrack, level: Int): suspend CoroutineScope.() -> Unit = {
    if (host.isCurrent(session) && host.remoteVideoTrack === track) {
        host.refreshRate.value = level
    }
}

/** Kind 2: asks the host for H.264; a failed or timed-out answer falls back while the session lasts. */
fun checkKernelCodec(host: RemoteSessionController, session: Permit, abortSignal: () -> Boolean): suspend CoroutineScope.() -> Unit = {
    try {
        val json = host.request(session, "codec-h264")
        // The reply must be exactly {"codec": "H264"}.
        check(json.keys == setOf("codec") && json["codec"]?.jsonPrimitive?.content == "H264")
    } catch (e: CancellationException) {
        if (e !is TimeoutCancellationException || !host.isCurrent(session) || !abortSignal()) {
            throw e
        }
        host.failSession("kernel-codec-fallback")
    } catch (e: Throwable) {
        if (host.isCurrent(session) && abortSignal()) {
            host.failSession("kernel-codec-fallback")
        }
    }
}

/** Kind 13: runs [first], waits 100 ms, runs [second]; only the second step's failure is returned. */
fun runSpacedSteps(first: suspend () -> Any?, second: suspend () -> Any?): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching { first() }
    delay(100L)
    runCatching { second(); Unit }
}

/** Kind 18: reads one preference, or [defaultValue] when the store has none. */
fun readPreference(holder: DataStoreHolder, key: Preferences.Key<*>, defaultValue: Any?): suspend CoroutineScope.() -> Any? = {
    holder.store.data.firstOrNull()?.get(key) ?: defaultValue
}

/** Kind 19: writes one preference. */
fun <T> writePreference(holder: DataStoreHolder, key: Preferences.Key<T>, value: T): suspend CoroutineScope.() -> Preferences = {
    holder.store.edit { it[key] = value }
}

/** Kind 21: waits while the tab [tabId] is still open and the session not closed. */
fun awaitTabClosed(job: Job, session: TerminalSession, tabId: String): suspend CoroutineScope.() -> Unit = {
    while (job.isActive) {
        if (session.state.value.tabs.none { it.id == tabId }) break
        if (session.state.value.phase == SessionStatus.CLOSED) break
        delay(20L)
    }
}
