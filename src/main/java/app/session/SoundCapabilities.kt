package app.session

/**
 * What a session offers for desktop sound (RemoteSessionController.refreshSoundState): [available] while a sound
 * channel plays (its hello was accepted), [disabled] while the user does not want desktop sound.
 */
data class SoundCapabilities(
    @JvmField val available: Boolean = false,
    @JvmField val disabled: Boolean = false,
)
