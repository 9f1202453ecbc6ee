package app.update

/** The update prompt's state; [visible] is false once an optional update has been dismissed. */
data class VersionGateState(
    val info: UpdateInfo,
    val visible: Boolean,
)
