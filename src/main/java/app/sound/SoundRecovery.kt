package app.sound

import app.session.SoundCapabilities

/**
 * The desktop sound state of one session that the user's choices drive (RemoteSessionController.soundRecovery):
 * the mute asked for ([requested]) against the mute that playback has applied ([applied]), and whether a sound
 * channel that became unavailable is opened again ([enabled]; RemoteSessionController.refreshSoundState).
 */
class SoundRecovery {
    /** What the session offers for desktop sound; a mute request counts only while sound is available and on. */
    @JvmField
    var capabilities: SoundCapabilities = SoundCapabilities()

    /** The mute that the user asked for. */
    @JvmField
    var requested = false

    /** The mute that playback applied last; null until one is applied. */
    @JvmField
    var applied: Boolean? = null

    /** Whether an unavailable sound channel is opened again while sound is wanted. */
    @JvmField
    var enabled = false

    /** The mute to apply next: [requested] when playback has not applied it yet, else null (no change). */
    fun resolve(): Boolean? = if (applied != requested) requested else null
}
