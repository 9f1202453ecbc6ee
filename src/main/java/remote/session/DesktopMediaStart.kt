package remote.session

import app.session.MediaProfileV2
import app.session.Permit
import app.session.RemoteSessionController
import app.session.SessionController
import app.session.kernelViewSendContinuation
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * What startSessionSuspend needs from the kernel session to start the desktop media of a handle: the profile sent as
 * a view command, the start phase with the media preferences it sets, and the reset after a failed start.
 */

/** The phase a desktop media start enters. */
enum class SessionPhase { Starting }

/** Whether the desktop stream favours sharp text (screen sharing) or smooth motion. */
enum class PublicVideoPreference { Sharpness, Motion }

data class DesktopMedia(
    val videoPreference: PublicVideoPreference? = null,
    val adaptedContentHint: String? = null,
    val fallbackActive: Boolean = false,
    val deliveryTrace: List<String> = emptyList(),
)

data class DesktopMediaState(val phase: SessionPhase? = null, val media: DesktopMedia = DesktopMedia())

/** The desktop media state of one kernel session; [update] applies a change to it. */
class DesktopMediaStateHolder {
    val state = MutableStateFlow(DesktopMediaState())

    fun update(transform: DesktopMediaState.() -> DesktopMediaState) {
        state.update { it.transform() }
    }
}

private val desktopMediaStates = WeakHashMap<SessionController, DesktopMediaStateHolder>()

/** The desktop media state of a kernel session. */
internal fun SessionController.desktopMediaState(): DesktopMediaStateHolder =
    synchronized(desktopMediaStates) { desktopMediaStates.getOrPut(this) { DesktopMediaStateHolder() } }

/** A profile asks for a sharp screen-sharing picture when its quality is "clear" (a guess). */
internal val RemoteMediaProfile.screenShare: Boolean get() = quality == "clear"
internal val MediaProfileV2.screenShare: Boolean get() = quality == "clear"

/**
 * Enters [phase] for [ticket] and applies [block] to the media state while the ticket is still the active handle;
 * a replaced handle calls [aborted].
 */
internal fun SessionController.enterPhase(
    ticket: Permit,
    phase: SessionPhase,
    aborted: () -> Nothing,
    block: DesktopMediaStateHolder.() -> Unit,
) {
    if (activeHandle !== ticket) aborted()
    val holder = desktopMediaState()
    holder.update { copy(phase = phase) }
    holder.block()
}

/** The "media-profile" view command (the command name is a guess) carrying the profile; returns the host's reply. */
private suspend fun RemoteSessionController.sendProfile(permit: Permit, profile: JsonObject): JsonObject =
    kernelViewSendContinuation(this, permit, "media-profile", null, null, null, null, null, profile, null, null).second.await()

internal suspend fun RemoteSessionController.sendMediaProfile(permit: Permit, profile: RemoteMediaProfile): JsonObject =
    sendProfile(permit, buildJsonObject {
        put("quality", profile.quality)
        put("maxFps", profile.maxFps)
    })

internal suspend fun RemoteSessionController.sendMediaProfileV2(permit: Permit, profile: MediaProfileV2): JsonObject =
    sendProfile(permit, buildJsonObject {
        put("quality", profile.quality)
        put("maxFps", profile.maxFps)
        put("bitrateMode", profile.bitrateMode)
        profile.maxBitrateKbps?.let { put("maxBitrateKbps", it) }
        profile.maxWidth?.let { put("maxWidth", it) }
        profile.maxHeight?.let { put("maxHeight", it) }
    })

/** After a failed media start the handle's kernel session is failed, so it is set up again (remote: V2 profile). */
internal fun resetState(session: SessionController, remote: Boolean, ticket: Permit) {
    if (session.activeHandle !== ticket) return
    runCatching { session.requireMediaSource().failSession(if (remote) "media-failed" else "media-failed") }
}
