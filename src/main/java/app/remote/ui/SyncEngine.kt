/*
 * Keeps text typed on the device in step with a remote host. It sends the text either as drafts
 * and final texts over a SyncTransport lane or, once the lane proves unavailable or unsupported,
 * as direct commits through sendFn. onInput takes each edit into prefix and starts a send job, and
 * sendWithRetry works through queued final texts and then the current prefix. Unsent sends are
 * retried after short delays and, after too many, park behind a timed backoff; texts the host
 * confirms go to onConsume and are cut from prefix and queue. Failures either pause, moving the
 * unsent text to buffer until resume, or stop for good with busy set, and every launched job
 * captures epoch and quits once reset, pauseWith or stopWithReason moves it on.
 */
package app.remote.ui

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Whenever isActiveCheck returns false, the send paths stop with TARGET_CHANGED. initialState is
 * the pending pairing outcome; awaitPairing awaits it and then clears it.
 */
class SyncEngine(
    private val scope: CoroutineScope,
    private val isActiveCheck: () -> Boolean,
    private val transport: SyncTransport,
    private val sendFn: suspend (String) -> Boolean,
    private val onConsume: (String) -> Boolean,
    private val onError: (SyncReason) -> Unit,
    private var initialState: Deferred<Boolean>?
) {

    companion object {
        /** Log text of a send that failed in transport (a guess; the caller names only the constant). */
        const val TRANSPORT_FAILURE_DETAIL = "text sync send failed"
        /**
         * Notices shown through RemoteImeState.notice and compared by equality, so resetCounters
         * and updateState clear RETRY_STATE alone and leave any other notice in place.
         */
        val COMMIT_REFUSED_STATE = ResourceString(2131691064)
        val PAIRING_FAILED_STATE = ResourceString(2131691065)
        val PAUSED_STATE = ResourceString(2131691062)
        val RETRY_STATE = ResourceString(2131691066)
        val CLOSED_STATE = ResourceString(2131691060)
        val UNAVAILABLE_STATE = ResourceString(2131691063)
        /**
         * Indexed by failureCount - 1 in nextDelayFn: the first parked round waits 500 ms, the
         * second 1000, the third 2000 and the fourth to tenth 4000. After ten rounds getOrNull
         * yields null and no timed retry is scheduled.
         */
        val BACKOFF_DELAYS = listOf(500L, 1000L, 2000L, 4000L, 4000L, 4000L, 4000L, 4000L, 4000L, 4000L)

        // True when [index] would split a surrogate pair in [text].
        fun isSurrogatePair(index: Int, text: String): Boolean =
            1 <= index && index < text.length && Character.isHighSurrogate(text[index - 1]) &&
                Character.isLowSurrogate(text[index])
    }

    /**
     * Pause between quick resends of an unsent text: attempts 1 to 6 give 100 to 600 ms, which
     * retryUnsent caps at 400, so 100, 200, 300, 400, 400, 400.
     */
    private val delayFn: (Int) -> Long = { attempt -> 100L * attempt }
    private val nextDelayFn: (Int) -> Long? = { failures -> BACKOFF_DELAYS.getOrNull(failures - 1) }

    private val stateFlow = MutableStateFlow(RemoteImeState())
    val state: MutableStateFlow<RemoteImeState> get() = stateFlow

    /**
     * sendJob holds at most one running sendWithRetry, retryJob the backoff timer after parking,
     * and debounceJob the idle timer used only in direct-commit mode.
     */
    private var debounceJob: Job? = null; private var sendJob: Job? = null; private var retryJob: Job? = null
    /**
     * epoch is the generation every launched job captures; bumping it makes older jobs drop out at
     * their next check. eventSeq counts input events, and pauseCount lets drain notice a pause.
     */
    private var epoch: Long = 0; private var eventSeq: Long = 0; private var pauseCount: Long = 0
    /** Text parked while syncing is paused (read by TextFieldUpdateHandler). */
    internal var buffer: String = ""
        private set
    /**
     * One lane id covers the drafts and final send of one text, and pendingSeq numbers the sends
     * under it from 1.
     */
    private var pendingId: String? = null; private var pendingSeq: Long = 0
    /**
     * attemptCount counts quick resends and failureCount counts parked rounds. queueFull marks the
     * parked state and blocks scheduleFlush.
     */
    private var attemptCount: Int = 0; private var failureCount: Int = 0; private var queueFull: Boolean = false
    private var prefix: String = ""; private var isFinal: Boolean = false; private var pendingRemainder: String? = null
    private val queue = ArrayDeque<String>()
    private val mutex = Mutex()
    /**
     * Marks input that arrived before pairing settled; it makes sendWithRetry commit that text
     * directly.
     */
    private var pendingSend: Boolean = false
    /** Whether syncing is paused until the user resumes (read by TextFieldUpdateHandler). */
    internal var suspended: Boolean = false
        private set
    /**
     * closed is set once by finish. finishFailed records a pause or exhausted retry at or after
     * close, and awaitFlush reports it.
     */
    private var closed: Boolean = false; private var finishFailed: Boolean = false
    /**
     * Set by switchToDirectCommit; reset does not clear it, so direct mode lasts for the engine's
     * lifetime.
     */
    private var directCommit: Boolean = false

    /**
     * Only when something is in flight is epoch bumped, so a running send drops its reply. buffer,
     * suspended, closed and directCommit are left as they are.
     */
    fun reset() {
        if (pendingId != null || sendJob != null || prefix.isNotEmpty() || queue.isNotEmpty()) {
            epoch++
            sendJob?.cancel()
            sendJob = null
        }
        pendingId = null
        pendingSeq = 0
        prefix = ""
        queue.clear()
        pendingRemainder = null
        pendingSend = false
        attemptCount = 0
        queueFull = false
        cancelRetry()
    }

    // Sends queued final texts and the current prefix until nothing is left or the generation changes.
    suspend fun sendWithRetry(seq: Long) {
        // A seq other than epoch means this job is outdated; the first send also waits for pairing
        // here.
        if (!awaitPairing(seq)) return
        while (true) {
            // Checked on every round because each send suspends, and a pause, stop or reset during
            // it must end the loop.
            if (seq != epoch || stateFlow.value.busy || suspended) return
            if (!isActiveCheck()) {
                stopWithReason(SyncReason.TARGET_CHANGED)
                return
            }
            // Queued final texts go first, oldest first; the live prefix is sent only once the
            // queue is empty.
            val text = queue.firstOrNull() ?: prefix
            // Text marked pendingSend is committed directly even in lane mode, provided no lane id
            // is open and isFinal is false.
            val commitDirectly = pendingSend && pendingId == null && !isFinal
            // Only the live prefix with an empty queue is a draft, and only while isFinal is set
            // or finish has not run. Queued texts, and a prefix after finish with isFinal false,
            // go as final.
            val isDraft = !commitDirectly && queue.isEmpty() && (isFinal || !closed)
            // Snapshot of the input counter: after an applied draft, the loop ends only if no
            // input arrived during the send.
            val revision = eventSeq
            // Nothing to do: no lane id is open and the draft is empty.
            if (pendingId == null && isDraft && text.isEmpty()) return
            if (!directCommit && !commitDirectly) {
                // consumeCommitted clears the id, so the next text opens a fresh one starting at
                // seq 1.
                if (pendingId == null) {
                    pendingId = UUID.randomUUID().toString()
                    pendingSeq = 0
                }
                stateFlow.value = stateFlow.value.copy(sending = true)
                val id = requireNotNull(pendingId)
                // The final flag is the negation of isDraft, and line breaks are normalized to \n
                // before sending.
                val result = transport.sendText(id, ++pendingSeq, normalizeRemoteText(text), !isDraft)
                // A reset, pause or stop during the send bumped epoch, and the reply is dropped
                // without touching state.
                if (seq != epoch) return
                if (!isActiveCheck()) {
                    stopWithReason(SyncReason.TARGET_CHANGED)
                    return
                }
                if (result == "not-sent") {
                    // The host never got this seq, so the resend reuses it. retryUnsent waits or
                    // parks, and false ends the job.
                    pendingSeq--
                    if (!retryUnsent(seq)) return
                    continue
                }
                stateFlow.value = stateFlow.value.copy(sending = false)
                resetCounters()
                // applied: a draft ends the loop if eventSeq still equals revision; otherwise the
                // newer prefix is sent under the same id. A final text must pass consumeCommitted,
                // after which the loop moves on to what is left.
                when (result) {
                    "applied" -> if (if (isDraft) eventSeq == revision else !consumeCommitted(text)) return
                    "unavailable" -> {
                        // Only on the first send of an id (pendingSeq is 1) does the engine switch
                        // to direct commits and retry the same text. Once earlier sends under the
                        // id were accepted, it pauses instead.
                        if (pendingSeq != 1L) {
                            pauseWith(SyncReason.LANE_UNAVAILABLE, PAUSED_STATE)
                            return
                        }
                        // Unavailable is reported to onError here, unsupported is not; runCatching
                        // keeps a throwing callback from ending the send job.
                        runCatching { onError(SyncReason.LANE_UNAVAILABLE) }
                        switchToDirectCommit()
                        continue
                    }
                    "unsupported" -> {
                        if (pendingSeq != 1L) {
                            pauseWith(SyncReason.LATE_UNSUPPORTED, PAUSED_STATE)
                            return
                        }
                        switchToDirectCommit()
                        continue
                    }
                    "stale" -> {
                        pauseWith(SyncReason.REMOTE_STALE, PAUSED_STATE)
                        return
                    }
                    else -> {
                        // Any reply not listed above, including unknown strings, pauses as
                        // uncertain.
                        pauseWith(SyncReason.REMOTE_UNCERTAIN, PAUSED_STATE)
                        return
                    }
                }
            } else {
                // Direct commits carry no drafts: a draft waits until drain, finish or the
                // debounce turns it into a queued or final text.
                if (isDraft) return
                stateFlow.value = stateFlow.value.copy(sending = true)
                var refused = false
                // null means the commit outcome is unknown and it is retried
                val committed: Boolean? = if (text.isEmpty()) {
                    // An empty text needs no commit and counts as done, so consumeCommitted can
                    // still pop it from the queue.
                    true
                } else {
                    try {
                        sendFn(normalizeRemoteText(text))
                    } catch (e: CommitUncertainException) {
                        null
                    } catch (e: CommitRefusedException) {
                        refused = true
                        false
                    }
                }
                if (seq != epoch) return
                if (!isActiveCheck()) {
                    stopWithReason(SyncReason.TARGET_CHANGED)
                    return
                }
                // Unknown outcome: the same text is resent after retryUnsent's delay.
                if (committed == null) {
                    if (!retryUnsent(seq)) return
                    continue
                }
                stateFlow.value = stateFlow.value.copy(sending = false)
                resetCounters()
                if (refused) {
                    pauseWith(SyncReason.COMMIT_REFUSED, COMMIT_REFUSED_STATE)
                    return
                }
                if (!committed) {
                    pauseWith(SyncReason.COMMIT_UNCONFIRMED, PAUSED_STATE)
                    return
                }
                // On success the committed text is cut from prefix and queue, and the loop carries
                // on with what remains.
                if (!consumeCommitted(text)) return
            }
            // Done once no id is open, no prefix is left and isFinal is false. pendingSend is
            // dropped so later input is not committed directly by that mark.
            if (pendingId == null && prefix.isEmpty() && !isFinal) {
                pendingSend = false
                return
            }
        }
    }

    /**
     * Returns whether generation seq may keep sending. initialState is cleared only by a caller
     * whose generation is still current, and later calls then return at once. A failed pairing
     * only sets PAIRING_FAILED_STATE, and sending goes on.
     */
    suspend fun awaitPairing(seq: Long): Boolean {
        val pairing = initialState ?: return seq == epoch && !stateFlow.value.busy
        val paired = pairing.await()
        if (seq != epoch || stateFlow.value.busy) return false
        initialState = null
        if (!isActiveCheck()) {
            stopWithReason(SyncReason.TARGET_CHANGED)
            return false
        }
        if (!paired) {
            stateFlow.value = stateFlow.value.copy(notice = PAIRING_FAILED_STATE)
        }
        return seq == epoch && !stateFlow.value.busy
    }

    // Waits before resending an unsent text; after too many attempts parks and schedules a later retry.
    suspend fun retryUnsent(seq: Long): Boolean {
        attemptCount++
        if (attemptCount > 6) {
            // The seventh attempt ends quick retries: the engine parks, which makes scheduleFlush
            // refuse, and restarts the count for the next round.
            queueFull = true
            attemptCount = 0
            if (closed) finishFailed = true
            // onError fires once per parked stretch, not again for each round that parks anew.
            if (!stateFlow.value.parked) {
                runCatching { onError(SyncReason.UNSENT_RETRY_EXHAUSTED) }
            }
            // Replaces the whole state, dropping the sending flag and any other notice.
            stateFlow.value = RemoteImeState(notice = RETRY_STATE, parked = true)
            cancelRetry()
            if (!closed && !suspended && !stateFlow.value.busy) {
                // failureCount grows by one per parked round, and resetCounters clears it after
                // any reply. For example, a third round in a row waits 2000 ms, while the eleventh
                // finds no delay and stays parked until updateState runs on new input or drain.
                val delayMs = nextDelayFn(++failureCount)
                if (delayMs != null) {
                    val generation = epoch
                    retryJob = scope.launch {
                        delay(delayMs)
                        // The retry runs only if nothing reset, paused or stopped the engine
                        // during the wait.
                        if (generation == epoch && !stateFlow.value.busy) {
                            queueFull = false
                            scheduleFlush()
                        }
                    }
                }
            }
            return false
        }
        // True lets the caller resend; false means its generation ended while it waited.
        delay(delayFn(attemptCount).coerceIn(0L, 400L))
        return seq == epoch && !stateFlow.value.busy
    }

    /**
     * Terminal: busy is set, and later calls that check busy return early. The same check makes a
     * repeated stop a no-op, so onError fires once.
     */
    fun stopWithReason(reason: SyncReason) {
        if (stateFlow.value.busy) return
        epoch++
        sendJob?.cancel()
        sendJob = null
        cancelRetry()
        debounceJob?.cancel()
        debounceJob = null
        stateFlow.value = RemoteImeState(notice = CLOSED_STATE, busy = true)
        runCatching { onError(reason) }
    }

    fun cancelRetry() { retryJob?.cancel(); retryJob = null }

    /** The generation of the send now allowed to run ([epoch]); a send started for an older one is stale. */
    val activeRequestId: Long get() = epoch

    /** The send job in flight (the one [scheduleFlush] starts). */
    var pendingRequest: Job?
        get() = sendJob
        set(value) { sendJob = value }

    /** Stops syncing after a send failed with [failure]; [detail] names it for the log. */
    fun fail(failure: SyncFailure, detail: String) {
        // Logs with android.util.Log under tag SyncEngine, then stops with the failure's reason.
        android.util.Log.w("SyncEngine", detail)
        stopWithReason(failure.reason)
    }

    /**
     * Forces the pending text out as final and waits for it, holding mutex so drains do not
     * interleave. Returns true when nothing is left to send, or when a pause was resumed because
     * resumeIfPaused asked for it. Returns false on a stop, a pause, isFinal without
     * includeComposing, or parking.
     */
    suspend fun drain(includeComposing: Boolean, resumeIfPaused: Boolean): Boolean {
        mutex.lock()
        try {
            if (stateFlow.value.busy || !isActiveCheck() || (isFinal && !includeComposing)) return false
            if (!awaitPairing(epoch)) return false
            // After finish, the result is whatever awaitFlush reports.
            if (closed) return awaitFlush()
            if (suspended) {
                if (resumeIfPaused) {
                    resume()
                    return true
                }
                // While paused, success only means no text is parked.
                return buffer.isEmpty()
            }
            // A different pauseCount after a round means sending paused during it.
            val pauses = pauseCount
            var rounds = 0
            while (true) {
                // New input can add a new prefix each round, so the loop is capped at 16 rounds,
                // after which the engine stops with FINAL_QUEUE_FULL.
                if (rounds >= 16) {
                    stopWithReason(SyncReason.FINAL_QUEUE_FULL)
                    return false
                }
                if (stateFlow.value.busy) return false
                if (!isActiveCheck()) return false
                if (isFinal && !includeComposing) return false
                if (pauseCount != pauses) {
                    if (resumeIfPaused) {
                        resume()
                        return true
                    }
                    return false
                }
                // Nothing left: hand any buffered text to onConsume and report success.
                if (!hasPending()) {
                    consumeBuffer()
                    return true
                }
                updateState()
                // Bumping eventSeq keeps an applied draft in flight from ending the send loop
                // before the queued text goes out.
                eventSeq++
                if (!enqueue(prefix)) return false
                scheduleFlush()
                // Waits for whichever job holds sendJob, including one started before this round.
                sendJob?.join()
                // Quick retries ran out. The drain either fails, or moves the text to buffer and
                // resumes at once so it reaches the caller through onConsume.
                if (queueFull) {
                    if (!resumeIfPaused) return false
                    pauseWith(SyncReason.UNSENT_RETRY_EXHAUSTED, PAUSED_STATE)
                    resume()
                    return true
                }
                rounds++
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Closes the engine once, cancels the debounce and queues the prefix as a final text; closing
     * while paused counts as failed for awaitFlush.
     */
    fun finish() {
        if (closed) return
        closed = true
        debounceJob?.cancel()
        debounceJob = null
        if (suspended) finishFailed = true
        if (!stateFlow.value.busy && !suspended && hasPending()) {
            // Clearing isFinal makes the live prefix a final send as well, since after close only
            // isFinal keeps it a draft.
            isFinal = false
            eventSeq++
            if (queue.lastOrNull() != prefix) queue.addLast(prefix)
            updateState()
            scheduleFlush()
        }
    }

    // Drops the committed text from the prefix and the queued texts.
    fun consumeCommitted(text: String): Boolean {
        // For example, committing "ab" with prefix "abc" leaves "c", but with prefix "xbc" it
        // pauses with PREFIX_CHANGED instead of cutting the wrong text.
        if (!prefix.startsWith(text)) {
            pauseWith(SyncReason.PREFIX_CHANGED, PAUSED_STATE)
            return false
        }
        // The queue head is the sent text itself; every later entry must start with it too.
        if (!queue.drop(1).all { it.startsWith(text) }) {
            pauseWith(SyncReason.PREFIX_CHANGED, PAUSED_STATE)
            return false
        }
        // buffer is prepended so text left there is handed over with this commit; after finish,
        // onConsume is not called.
        if (!closed && !onConsume(buffer + text)) {
            pauseWith(SyncReason.CONSUME_REJECTED, PAUSED_STATE)
            return false
        }
        buffer = ""
        prefix = prefix.removePrefix(text)
        pendingRemainder = pendingRemainder
            ?.takeIf { it.startsWith(text) }
            ?.removePrefix(text)
            ?.takeIf { it.isNotEmpty() }
        // The head was the text just committed; the remaining entries lose the same leading text.
        if (queue.isNotEmpty()) queue.removeFirst()
        val remaining = queue.map { it.removePrefix(text) }
        queue.clear()
        queue.addAll(remaining)
        // The next text opens a new lane id.
        pendingId = null
        pendingSeq = 0
        return true
    }

    /**
     * Runs after every reply that is not an unsent result, ending any retry notice or parked
     * state.
     */
    fun resetCounters() {
        attemptCount = 0
        failureCount = 0
        if (stateFlow.value.notice != RETRY_STATE && !stateFlow.value.parked) return
        val notice = stateFlow.value.notice
        stateFlow.value = stateFlow.value.copy(notice = if (notice == RETRY_STATE) null else notice, parked = false)
    }

    /**
     * Drops the open lane id and arms the debounce, so a draft that direct mode will not send is
     * committed after a pause in typing.
     */
    fun switchToDirectCommit() {
        directCommit = true
        pendingId = null
        pendingSeq = 0
        stateFlow.value = RemoteImeState(notice = stateFlow.value.notice ?: UNAVAILABLE_STATE)
        scheduleDebounce()
    }

    /**
     * Closes, waits for pairing and the last send job, then reports success unless the engine
     * stopped, a failure was recorded at close, or the target changed.
     */
    suspend fun awaitFlush(): Boolean {
        finish()
        if (!awaitPairing(epoch)) return false
        sendJob?.join()
        return !(stateFlow.value.busy || finishFailed || !isActiveCheck())
    }

    /**
     * True while a lane id is open, a prefix is unsent or a send job is running.
     */
    fun hasPending(): Boolean = pendingId != null || prefix.isNotEmpty() || sendJob?.isActive == true

    /**
     * Clears quick-retry state and replaces the state with the given note; buffer and prefix are
     * left to the caller.
     */
    fun suspendWith(note: ActionItem) {
        suspended = true
        queueFull = false
        attemptCount = 0
        cancelRetry()
        stateFlow.value = RemoteImeState(notice = note, suspended = true)
    }

    /**
     * Keeps at most one send job. While parked, only the backoff timer or updateState reopens
     * sending, and the job's captured epoch lets a later reset outdate it.
     */
    fun scheduleFlush() {
        if (sendJob?.isActive == true || queueFull) return
        val generation = epoch
        sendJob = scope.launch { sendWithRetry(generation) }
    }

    // Parks the unsent text in the buffer and suspends syncing.
    fun pauseWith(reason: SyncReason, note: ActionItem) {
        // No-op after a stop. prefix is read before reset clears it and then added to buffer, so
        // text from successive pauses accumulates there.
        if (stateFlow.value.busy) return
        if (closed) finishFailed = true
        val unsent = prefix
        reset()
        buffer += unsent
        suspendWith(note)
        // Lets drain see that a pause happened during its round.
        pauseCount++
        runCatching { onError(reason) }
    }

    /**
     * Text equal to the last entry is not queued twice; a seventeenth distinct entry stops the
     * engine.
     */
    fun enqueue(text: String): Boolean {
        if (queue.lastOrNull() == text) return true
        if (queue.size >= 16) {
            stopWithReason(SyncReason.FINAL_QUEUE_FULL)
            return false
        }
        queue.addLast(text)
        return true
    }

    fun consumeBuffer() {
        // buffer is cleared only if onConsume accepts it; after finish it is kept.
        if (buffer.isNotEmpty() && !closed && onConsume(buffer)) buffer = ""
    }

    /**
     * The state is replaced in full, which also clears the notice.
     */
    fun resume() {
        suspended = false
        consumeBuffer()
        stateFlow.value = RemoteImeState()
    }

    /**
     * Each call cancels the previous timer, so the drain runs only after 800 ms with no new input,
     * without composing text and without resuming.
     */
    fun scheduleDebounce() {
        debounceJob?.cancel()
        debounceJob = null
        if (directCommit && !isFinal && !closed && !suspended && !stateFlow.value.busy && prefix.isNotEmpty()) {
            val generation = epoch
            val seq = eventSeq
            debounceJob = scope.launch {
                delay(800L)
                if (generation == epoch && seq == eventSeq) drain(false, false)
            }
        }
    }

    fun updateState() {
        // Runs on new input: cancels the backoff timer and clears the parked state so
        // scheduleFlush can start again, keeping any other notice.
        cancelRetry()
        if (queueFull || stateFlow.value.parked) {
            queueFull = false
            attemptCount = 0
            failureCount = 0
            val notice = stateFlow.value.notice
            if (notice == RETRY_STATE || stateFlow.value.parked) {
                stateFlow.value = stateFlow.value.copy(notice = if (notice == RETRY_STATE) null else notice, parked = false)
            }
        }
    }

    /**
     * Returns true when the engine takes the edit, and false only when nothing is in flight and
     * pairing has settled, leaving the edit to the caller. Edits after finish or a stop are
     * swallowed.
     */
    fun onInput(text: String, value: String?, isEnding: Boolean): Boolean {
        if (closed || stateFlow.value.busy) return true
        // While paused, the whole text replaces buffer, unless it exceeds 8000 chars, which stops
        // the engine.
        if (suspended) {
            if (!isActiveCheck()) {
                stopWithReason(SyncReason.TARGET_CHANGED)
                return true
            }
            isFinal = isEnding
            if (text.length > 8000) {
                stopWithReason(SyncReason.INVALID_BUFFER)
                return true
            }
            buffer = text
            return true
        }
        var hint = value
        val appended: String
        if (buffer.isNotEmpty()) {
            // Text must extend buffer without splitting a surrogate pair. If buffer ends with a
            // high surrogate at index 1 and text adds the low one at index 2, the engine pauses
            // again with the whole text.
            if (!text.startsWith(buffer) || isSurrogatePair(buffer.length, text)) {
                reset()
                isFinal = isEnding
                if (text.length > 8000) {
                    stopWithReason(SyncReason.INVALID_BUFFER)
                    return true
                }
                buffer = text
                suspendWith(PAUSED_STATE)
                return true
            }
            appended = text.substring(buffer.length)
            // hint becomes the part of value after buffer, or null when value does not extend
            // buffer.
            hint = value
                ?.takeIf { it.length > buffer.length && it.startsWith(buffer) }
                ?.substring(buffer.length)
            // No new text and nothing in flight: only isFinal is cleared.
            if (appended.isEmpty() && !isEnding && pendingId == null &&
                sendJob?.isActive != true && prefix.isEmpty()
            ) {
                isFinal = false
                return true
            }
        } else {
            appended = text
        }
        if (buffer.isEmpty() && pendingId == null && sendJob?.isActive != true &&
            prefix.isEmpty() && !isEnding && !queueFull
        ) {
            // With nothing in flight, input is taken only while pairing is unsettled, and it is
            // then marked for direct commit.
            if (initialState == null) return false
            pendingSend = true
        }
        // Accepted when appended is at most 4000 chars with no NUL, and hint, if given, is a
        // non-empty leading part of appended that does not end inside a surrogate pair.
        if (appended.length <= 4000 && !appended.contains('\u0000') &&
            (hint == null || (hint.isNotEmpty() && appended.startsWith(hint) && !isSurrogatePair(hint.length, appended)))
        ) {
            prefix = appended
            isFinal = isEnding
            eventSeq++
            if (isEnding) pendingSend = false
            pendingRemainder = if (isEnding) hint else null
            updateState()
            scheduleFlush()
            scheduleDebounce()
            return true
        }
        // Rejected input resets the pending send and parks the whole text for resume; text over
        // 8000 chars stops the engine instead.
        reset()
        isFinal = isEnding
        if (text.length > 8000) {
            stopWithReason(SyncReason.INVALID_BUFFER)
        } else {
            buffer = text
            suspendWith(PAUSED_STATE)
            runCatching { onError(SyncReason.INVALID_BUFFER) }
        }
        return true
    }
}

/** The host's text lane: sends draft or final [text] under [id] and [seq]; the reply's status. */
fun interface SyncTransport {
    /** "applied", "not-sent", "unavailable", "unsupported" or "stale"; any other reply counts as uncertain. */
    suspend fun sendText(id: String, seq: Long, text: String, final: Boolean): String
}

/** Why a [SyncEngine] paused or stopped syncing; handed to its onError callback. */
enum class SyncReason {
    /**
     * TARGET_CHANGED and FINAL_QUEUE_FULL always go to stopWithReason, and INVALID_BUFFER stops
     * only for text over 8000 chars. The rest come with a pause, though LANE_UNAVAILABLE and
     * UNSENT_RETRY_EXHAUSTED can also be reported while sending goes on.
     */
    TARGET_CHANGED,
    LANE_UNAVAILABLE,
    LATE_UNSUPPORTED,
    REMOTE_STALE,
    REMOTE_UNCERTAIN,
    COMMIT_REFUSED,
    COMMIT_UNCONFIRMED,
    UNSENT_RETRY_EXHAUSTED,
    FINAL_QUEUE_FULL,
    PREFIX_CHANGED,
    CONSUME_REJECTED,
    INVALID_BUFFER,
}

/**
 * What the remote IME shows: [notice] explains a pause or stop; [busy] marks a terminal stop, [sending] a send in
 * flight, [parked] a retry waiting on its timer, [suspended] a pause until the user resumes.
 */
data class RemoteImeState(
    val notice: ActionItem? = null,
    val busy: Boolean = false,
    val sending: Boolean = false,
    val parked: Boolean = false,
    val suspended: Boolean = false,
)

/** The direct commit did not reach the host (RemoteImeNotSentException); the engine sends it again. */
typealias CommitUncertainException = RemoteImeNotSentException

/** The host refused the direct commit (RemoteImeRefusedException); the engine pauses with its own notice. */
typealias CommitRefusedException = RemoteImeRefusedException

/** Text as the host's lane takes it: line breaks as "\n" (a guess: the first commit holds no body for it). */
fun normalizeRemoteText(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
