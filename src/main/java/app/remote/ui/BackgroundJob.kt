/*
 * Runs one of many small coroutine bodies chosen by an integer id, so a single suspend-lambda type
 * serves UI state, remote-session bookkeeping, image decoding, preferences and account-identity
 * storage. A caller builds an instance with the id and its captured values; invoke goes through
 * create to make a fresh instance and then runs invokeSuspend on it at once. create decides, per
 * id, whether the new instance keeps the captured receiver or takes the value passed to invoke as
 * its receiver. invokeSuspend switches on the id, casts argument and receiver to the types that
 * branch expects, and returns either Unit or a computed result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.remote.ui

import android.app.Application
import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import app.account.AccountDirectoryCheckpoint
import app.account.AccountRecordValidator
import app.account.SessionSecretRecord
import app.accountidentity.AccountIdentityRepository
import app.accountidentity.AccountSelection
import app.accountidentity.IdentityManager
import app.accountidentity.IdentityStoreLookup
import app.accountidentity.PreparedIdentity
import app.accountidentity.SecureAccountSessionStore
import app.accountidentity.StoreAction
import app.cache.Tagged
import app.cache.TaggedValue
import app.coroutine.CoroutineBlock
import app.login.LoginController
import app.model.defaults.SettingsItemKt
import app.prefs2.Preferences
import app.session.DataChannelSender
import app.session.DecoderPreparation
import app.session.FrameSourceIdentity
import app.session.RemoteSessionController
import app.tasks.LaunchBlock
import app.terminal.PasteWriter
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.reminder.ReminderOpenPresentation
import com.obdavan.remote.controller.reminder.ReminderOpenSummary
import com.obdavan.remote.controller.security.AccountIdentityRecords
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.VideoSink

// Suspend blocks selected by [classId]; [argument] and [receiver] hold the captured values.
internal class BackgroundJob(
    @JvmField
    val argument: Any?,
    completion: Continuation<Any?>?,
    @JvmField
    val classId: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Set either by the secondary constructor or, for the ids that bind the invocation value, by
     * create; each branch casts it to its own expected type, so a mismatched receiver fails with a
     * ClassCastException at run time.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Used when the receiver is already known at construction; the primary constructor leaves
     * receiver null.
     */
    constructor(
        receiver: Any?,
        argument: Any?,
        completion: Continuation<Any?>?,
        classId: Int,
    ) : this(argument, completion, classId) {
        // Assigned after delegation because the primary constructor has no receiver parameter.
        this.receiver = receiver
    }

    /**
     * Every call yields a new instance, so one BackgroundJob can be started repeatedly without
     * sharing run state between runs.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The cast widens the completion type so it matches the constructors' Continuation<Any?>
        // parameter.
        val continuation = completion as Continuation<Any?>
        // The three arms differ only in where the new instance's receiver comes from.
        val created = when (classId) {
            // For these ids the receiver captured at construction is carried over and the
            // invocation value is dropped.
            0, 1, 4, 5, 6, 7, 8, 11, 12, 14, 15, 18, 19, 20, 21, 24 ->
                BackgroundJob(this.receiver, this.argument, continuation, classId)

            // These blocks take the value they are invoked with as their receiver.
            2, 3, 9, 10, 13, 16, 17, 22, 23 ->
                BackgroundJob(this.argument, continuation, classId).also { it.receiver = value }

            else -> BackgroundJob(this.receiver, this.argument, continuation, 25)
        }
        // The cast only satisfies the declared return type; the object is still a BackgroundJob.
        return created as Continuation<Unit>
    }

    /**
     * Both arms run the body synchronously; they differ only in whether the body's value is passed
     * back.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        // The completion must be a Continuation, or the cast throws before any body runs.
        val created = create(value, completion as Continuation<*>) as BackgroundJob
        return when (classId) {
            // These ids produce a value the caller uses, such as a Boolean, encoded image data, a
            // removed map entry or a prepared identity, so the body's return is forwarded
            // unchanged.
            3, 8, 9, 10, 15, 16, 20, 21, 23 -> created.invokeSuspend(Result.success<Any?>(Unit))
            else -> {
                // The body's result is discarded here and Unit is returned instead.
                created.invokeSuspend(Result.success<Any?>(Unit))
                Unit
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Held once so every Unit-returning branch returns the same value.
        val unit = Unit
        // The captured argument; each branch reinterprets it, for example as a MutableState, Uri,
        // VideoSink or store.
        val job = this.argument
        when (this.classId) {
            // Runs the settings action only while the flag held in the state is set.
            0 -> {
                result.getOrThrow()
                // The argument must be a MutableState<Boolean>; the check reads it through
                // ImeUtils rather than directly.
                if (ImeUtils.isFlagSet(job as MutableState<Boolean>)) {
                    (this.receiver as SettingsItemKt).perform()
                }
                return unit
            }

            // Hands the transition state read from the captured MutableState to the callback held
            // as receiver.
            1 -> {
                result.getOrThrow()
                (this.receiver as (Any?) -> Any?).invoke(ImeUtils.readTransitionState(job as MutableState<*>))
                return unit
            }

            // Cleans the preview cache directory under the app's no-backup files area; the
            // Application arrives as the invocation value.
            2 -> {
                result.getOrThrow()
                val application = job as Application
                // Cleanup is best-effort: any Throwable, including one from building the File or
                // from the cleaner, is swallowed so the caller continues.
                try {
                    File(application.getNoBackupFilesDir(), "desktop-preview-v1").also { dir ->
                        PreviewCacheCleaner(dir).clearStalePreviews()
                    }
                } catch (error: Throwable) {
                    // Failures are ignored.
                }
                return unit
            }

            // Answers whether the computer named in the reminder summary is present in the
            // controller's device directory.
            3 -> {
                result.getOrThrow()
                val controllerState = this.receiver as ControllerUiState
                val listedComputer = ReminderOpenPresentation.listedComputer(
                    job as ReminderOpenSummary,
                    controllerState.accountDeviceDirectory
                )
                // A null lookup means the computer is not listed, giving false; any match gives
                // true.
                return listedComputer != null
            }

            // Fires the callback only when the captured String is non-null; its content is not
            // examined, so an empty string still triggers it.
            4 -> {
                result.getOrThrow()
                if (this.receiver as String? != null) {
                    (job as () -> Any?).invoke()
                }
                return unit
            }

            // Clears the Boolean state when no controller state exists; a non-null controller
            // leaves the flag untouched.
            5 -> {
                result.getOrThrow()
                if (this.receiver as ControllerState? == null) {
                    (job as MutableState<Boolean>).value = false
                }
                return unit
            }

            // Navigates back from the payment sheet state whenever the account mode is anything
            // other than the exact string "signed-in", including a null mode.
            6 -> {
                result.getOrThrow()
                if ((this.receiver as ControllerUiState).accountMode != "signed-in") {
                    PaymentSheets.navigateBack(
                        job as MutableState<*>,
                        false
                    )
                }
                return unit
            }

            // Tears down the login controller's in-flight work before the bound state is cleared.
            7 -> {
                result.getOrThrow()
                val controller = this.receiver as LoginController
                // The job is cancelled before its reference is dropped, so no running job is left
                // without a way to cancel it.
                controller.job?.cancel(null)
                controller.job = null
                controller.pendingAction = null
                (job as MutableState<Any?>).value = null
                return unit
            }

            // Decodes the image behind the Uri with a size limit, then re-encodes it as PNG and
            // returns that result.
            8 -> {
                result.getOrThrow()
                val contentResolver = (this.receiver as Context).getContentResolver()
                val source =
                    ImageDecoder.createSource(contentResolver, job as Uri)
                // ImageSizeLimiter is passed as the decoder's header listener, so decoding can be
                // bounded before pixels are allocated.
                val bitmap = ImageDecoder.decodeBitmap(
                    source,
                    ImageSizeLimiter()
                )
                // The finally releases the bitmap's memory whether compression returns or throws.
                try {
                    return ImageUtils.compressBitmapToPng(bitmap)
                } finally {
                    bitmap.recycle()
                }
            }

            // True only when the receiver is a Tagged and its value does not exceed the
            // argument's; for values 3 and 5 the result is true, for 5 and 3 false, and a
            // non-Tagged receiver always gives false.
            9 -> {
                result.getOrThrow()
                val tagged = this.receiver as TaggedValue
                return tagged is Tagged && tagged.value <= (job as TaggedValue).value
            }

            // Compares by equals, so two nulls count as the same source and one null against a
            // non-null does not.
            10 -> {
                result.getOrThrow()
                return (this.receiver as FrameSourceIdentity?) == (job as FrameSourceIdentity?)
            }

            // Detaches the sender's observer from the session controller.
            11 -> {
                result.getOrThrow()
                (this.receiver as RemoteSessionController).releaseChannelObserver((job as DataChannelSender).observer)
                return unit
            }

            12 -> {
                result.getOrThrow()
                val videoFrameHolder =
                    (this.receiver as RemoteSessionController).performanceMonitor
                val videoSink = job as VideoSink
                // Holding the lock makes the check and the clear one step, so a different sink
                // installed by another thread between them cannot be cleared by mistake.
                synchronized(videoFrameHolder.lock) {
                    // Identity comparison: an equal but distinct sink object is left in place.
                    if (videoFrameHolder.target === videoSink) {
                        videoFrameHolder.target = null
                    }
                }
                return unit
            }

            // Warms up a decoder for the given format, passing size[0] and size[1] as the two
            // dimensions with the ticket.
            13 -> {
                result.getOrThrow()
                val decoderPreparation = job as DecoderPreparation
                // Preparation is optional: failures, including an index error on a short size
                // array, are swallowed.
                try {
                    decoderPreparation.decoderFactory.prepare(
                        decoderPreparation.format,
                        decoderPreparation.size[0],
                        decoderPreparation.size[1],
                        decoderPreparation.ticket
                    )
                } catch (error: Throwable) {
                    // Failures are ignored.
                }
                return unit
            }

            // Clears the active operation only if it is still the one captured in the ref, so a
            // newer operation started since then is kept.
            14 -> {
                result.getOrThrow()
                val remoteSessionController = this.receiver as RemoteSessionController
                if (remoteSessionController.activeOperation === (job as Ref.ObjectRef<*>).element) {
                    remoteSessionController.activeOperation = null
                }
                return unit
            }

            // Drops every pending entry for the request key, taken from the Pair's first element,
            // which must be a String.
            15 -> {
                result.getOrThrow()
                val sessionController = this.receiver as RemoteSessionController
                val key = (job as Pair<*, *>).first as String
                // Removals from these six maps are performed only for their side effect; their
                // removed values are discarded.
                sessionController.pendingRelayRequests.remove(key)
                sessionController.pendingKernelRequests.remove(key)
                sessionController.pendingDisplayAcks.remove(key)
                sessionController.pendingRequests.remove(key)
                sessionController.pendingLaunches.remove(key)
                sessionController.pendingTransfer.remove(key)
                // The value removed from pendingAction, or null when the key was absent, is what
                // the caller receives.
                return sessionController.pendingAction.remove(key)
            }

            // Reports whether the stored preferences lack any requested key, comparing the
            // requested strings against stored key names.
            16 -> {
                result.getOrThrow()
                val preferences = this.receiver as Preferences
                // Key objects are reduced to their names so plain strings in the request can be
                // matched.
                val keyNames = preferences.asMap().keys.map { it.name }
                val requestedKeys = job as Set<*>
                // This is a reference check against the shared empty set instance, so only that
                // instance takes the early true; other empty sets fall through to any(), which
                // gives false.
                if (requestedKeys === emptySet<Any?>()) {
                    return true
                }
                // Example: stored names {a, b} with request {a, c} gives true because c is absent;
                // request {a} gives false.
                return requestedKeys.any { !keyNames.contains(it as String) }
            }

            // Attaches the lifecycle scope to its lifecycle, or cancels the receiver scope's job
            // when the lifecycle is already destroyed.
            17 -> {
                result.getOrThrow()
                val lifecycleScope = job as LifecycleCoroutineScopeImpl
                val lifecycle = lifecycleScope.lifecycle
                // DESTROYED is the only state ordered below INITIALIZED, so every other state
                // registers the observer.
                if (lifecycle.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(lifecycleScope)
                } else {
                    (this.receiver as CoroutineScope).coroutineContext[Job]?.cancel(null)
                }
                return unit
            }

            // Persists the session secret as encrypted JSON, then reads it back to prove the write
            // round-trips.
            18 -> {
                result.getOrThrow()
                val sessionSecretRecord = this.receiver as SessionSecretRecord
                AccountRecordValidator.validateSessionRecord(sessionSecretRecord)
                val secureAccountSessionStore = job as SecureAccountSessionStore
                AccountRecordValidator.validateSessionRecord(sessionSecretRecord)
                // Field names here must match what loadSession parses, or the verification below
                // fails.
                val sessionJson = buildJsonObject {
                    put("schemaVersion", sessionSecretRecord.schemaVersion)
                    put("providerId", sessionSecretRecord.providerId)
                    put("accountId", sessionSecretRecord.accountId)
                    put("sessionId", sessionSecretRecord.sessionId)
                    put(
                        "refreshCredential",
                        sessionSecretRecord.refreshCredential
                    )
                    put("issuedAt", sessionSecretRecord.issuedAt)
                    // A missing refresh time is written as an explicit JSON null rather than
                    // omitted.
                    put(
                        "refreshAfter",
                        sessionSecretRecord.refreshAfter?.let { JsonPrimitive(it) } ?: JsonNull
                    )
                    put("expiresAt", sessionSecretRecord.expiresAt)
                    put("updatedAt", sessionSecretRecord.updatedAt)
                }
                // The JSON is encoded as UTF-8 bytes before encryption under the session envelope
                // name.
                secureAccountSessionStore.encryptAndStore(
                    "account-session-envelope",
                    sessionJson
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
                // The reloaded record must equal the input; a mismatch or a failed load throws, so
                // callers never assume an unverified write succeeded.
                if (secureAccountSessionStore.loadSession() != sessionSecretRecord) {
                    throw IllegalStateException(
                        "Account session persistence verification failed"
                    )
                }
                return unit
            }

            // Persists the account directory checkpoint as encrypted JSON and verifies it by
            // reading the stored envelope back.
            19 -> {
                result.getOrThrow()
                val accountDirectoryCheckpoint = this.receiver as AccountDirectoryCheckpoint
                AccountRecordValidator.validateCheckpoint(accountDirectoryCheckpoint)
                val secureAccountSessionStore = job as SecureAccountSessionStore
                AccountRecordValidator.validateCheckpoint(accountDirectoryCheckpoint)
                val checkpointJson = buildJsonObject {
                    put(
                        "schemaVersion",
                        accountDirectoryCheckpoint.schemaVersion
                    )
                    put("accountId", accountDirectoryCheckpoint.accountId)
                    put("revision", accountDirectoryCheckpoint.revision)
                    put("generatedAt", accountDirectoryCheckpoint.generatedAt)
                    // Device ids become a JSON array of strings in list order.
                    put(
                        "presentDeviceIds",
                        JsonArray(accountDirectoryCheckpoint.presentDeviceIds.map { JsonPrimitive(it) })
                    )
                    put(
                        "knownDevices",
                        JsonArray(
                            accountDirectoryCheckpoint.knownDevices.map { device ->
                                buildJsonObject {
                                    put("deviceId", device.deviceId)
                                    put(
                                        "publicKeyFingerprintSha256",
                                        device.publicKeyFingerprintSha256
                                    )
                                    // A device that has not been revoked gets an explicit JSON
                                    // null for revokedAt.
                                    put(
                                        "revokedAt",
                                        device.revokedAt?.let { JsonPrimitive(it) } ?: JsonNull
                                    )
                                }
                            }
                        )
                    )
                }
                val string = checkpointJson.toString()
                secureAccountSessionStore.encryptAndStore(
                    "account-directory-checkpoint-envelope",
                    string.toByteArray(Charsets.UTF_8)
                )
                // The read back goes through the same envelope name as the write; missing bytes
                // leave storedCheckpoint null, which cannot equal the input and so throws.
                val bytes = secureAccountSessionStore.readRaw(
                    "account-directory-checkpoint-envelope"
                )
                val storedCheckpoint = if (bytes != null) {
                    // Bytes are decoded as UTF-8 to match the encoding used when storing.
                    AccountRecordValidator.parseCheckpoint(String(bytes, Charsets.UTF_8))
                } else {
                    null
                }
                if (storedCheckpoint != accountDirectoryCheckpoint) {
                    throw IllegalStateException(
                        "Account directory checkpoint persistence verification failed"
                    )
                }
                return unit
            }

            // Rebinds the active account to a migrated device key, or creates a fresh identity
            // when no records exist yet.
            20 -> {
                result.getOrThrow()
                val identityManager = this.receiver as IdentityManager
                val accountIdentityRepository = identityManager.resolver
                // The identity the caller prepared earlier; its device id must still match the
                // current key before anything is written.
                val expectedDeviceId = (job as PreparedIdentity).identity.deviceId
                val records = accountIdentityRepository.readRecords()
                var accountKey: String? = null
                if (records != null) {
                    val activeAccountKey = records.activeAccountKey
                    val accounts = records.accounts
                    val currentIdentity = (accountIdentityRepository.keyProvider as StoreAction).invoke(
                        AccountIdentityRepository.resolveCurrentKey(records)
                    ) as DeviceIdentityPublic
                    // If the current key's device id differs from the prepared one, the selection
                    // changed underneath and the operation stops before anything is written.
                    if (currentIdentity.deviceId != expectedDeviceId) {
                        throw IllegalStateException("account-identity-selection-changed")
                    }
                    val deviceId = (accountIdentityRepository.storeProvider as IdentityStoreLookup)
                        .identities
                        .migrateCurrentKey()
                    // The active account key is mapped to the newly migrated device id, replacing
                    // any earlier mapping.
                    val updatedAccounts = accounts + (activeAccountKey to deviceId)
                    accountIdentityRepository.writeRecords(
                        records.copy(
                            unassignedLegacy = if (accounts.containsKey(activeAccountKey)) records.unassignedLegacy else null,
                            accounts = updatedAccounts
                        )
                    )
                    accountKey = deviceId
                }
                // accountKey is only set on the records path, so null here means no records
                // existed.
                if (accountKey != null) {
                    return identityManager.prepareIdentity(accountKey)
                }
                // With no records, a new identity record is created and saved under
                // "identity-record" before it is prepared.
                val identityRecord = identityManager.createIdentityRecord()
                identityManager.saveRecord("identity-record", identityRecord)
                return identityManager.prepareIdentity(identityRecord)
            }

            // Selects or registers an account by id and returns its key, device identity and a
            // flag.
            21 -> {
                result.getOrThrow()
                val accountIdentityRepository = (this.receiver as IdentityManager).resolver
                val accountId = job as String
                // The id must be non-empty and at most 256 bytes in UTF-8; a 100-character id of
                // three-byte characters is 300 bytes and is rejected.
                if (accountId.length > 0 && accountId.toByteArray(Charsets.UTF_8).size <= 256) {
                    var index = 0
                    while (true) {
                        // Reached only after every character passed the control-character check
                        // below.
                        if (index >= accountId.length) {
                            val messageDigest = MessageDigest.getInstance("SHA-256")
                            val digest = messageDigest.digest(
                                ("codow-controller-account-v1:" + accountId).toByteArray(Charsets.UTF_8)
                            )
                            // Each of the 32 digest bytes becomes two lowercase hex digits, giving
                            // a 64-character key derived from the fixed prefix plus the id.
                            val accountKey = digest.joinToString("") { "%02x".format(it) }
                            // When no records exist, a starting set is built with this key, the
                            // literal 1, no accounts and the value from the identity lookup.
                            var records = accountIdentityRepository.readRecords()
                                ?: AccountIdentityRecords(
                                    accountKey,
                                    1,
                                    emptyMap(),
                                    (accountIdentityRepository.identityLookup as IdentityStoreLookup).invoke() as String
                                )
                            val accounts = records.accounts
                            if (!accounts.containsKey(accountKey)) {
                                // At most 64 accounts are allowed; a new key when 64 exist throws.
                                if (accounts.size >= 64) {
                                    throw IllegalStateException("account-identity-capacity-reached")
                                }
                                // A new account gets a migrated device key only when no legacy
                                // identity is waiting to be assigned.
                                if (records.unassignedLegacy == null) {
                                    val deviceId = (accountIdentityRepository.storeProvider as IdentityStoreLookup)
                                        .identities
                                        .migrateCurrentKey()
                                    records = records.copy(accounts = accounts + (accountKey to deviceId))
                                }
                            }
                            // The key is made active whether or not it was just added.
                            val selectedRecords = records.copy(activeAccountKey = accountKey)
                            accountIdentityRepository.writeRecords(selectedRecords)
                            val keyProvider = accountIdentityRepository.keyProvider as StoreAction
                            // Throws if the repository reports no current device identity.
                            val currentDeviceIdentity = requireNotNull(accountIdentityRepository.currentDeviceIdentity())
                            val deviceIdentity = keyProvider.invoke(currentDeviceIdentity) as DeviceIdentityPublic
                            return AccountSelection(
                                accountKey,
                                deviceIdentity,
                                !selectedRecords.accounts.containsKey(accountKey)
                            )
                        }
                        val ch = accountId[index]
                        // Any character below space or equal to DEL ends the scan and leads to the
                        // invalid-account error.
                        if (ch < ' ' || ch == '\u007f') {
                            break
                        }
                        index++
                    }
                    throw IllegalArgumentException("account-identity-invalid-account")
                }
                throw IllegalArgumentException("account-identity-invalid-account")
            }

            // Applies the captured callback to the preferences passed in as the invocation value.
            22 -> {
                result.getOrThrow()
                (job as (Preferences) -> Any?).invoke(this.receiver as Preferences)
                return unit
            }

            // Swaps the shared state out and tries to install a newly launched job in its place.
            23 -> {
                result.getOrThrow()
                val coroutineBlock = job as CoroutineBlock
                val atomicReference = coroutineBlock.state
                // Takes the previous value and leaves null so the compare-and-set below expects
                // null.
                val andSet = atomicReference.getAndSet(null)
                // The launch happens before the compare-and-set, and the result is false when
                // another thread stored a value in the meantime.
                return atomicReference.compareAndSet(
                    null,
                    (this.receiver as CoroutineScope).launch(
                        block = LaunchBlock(
                            andSet,
                            coroutineBlock,
                            null,
                            22
                        )
                    )
                )
            }

            // Clears both the writer's recorded sent text and the bound input state.
            24 -> {
                result.getOrThrow()
                (this.receiver as PasteWriter).sentText = ""
                (job as MutableState<String>).value = ""
                return unit
            }

            else -> {
                // Covers id 25 and any unknown id that create mapped to it: loads the receiver URL
                // into the WebView held by the state, doing nothing while none is attached.
                result.getOrThrow()
                val webView =
                    (job as MutableState<*>).value as WebView?
                if (webView != null) {
                    webView.loadUrl(this.receiver as String)
                    return unit
                }
                return unit
            }
        }
    }
}
