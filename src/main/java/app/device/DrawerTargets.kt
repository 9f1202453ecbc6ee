package app.device

/**
 * One of the host's displays as the tools drawer's display row counts them (RemoteDrawerSectionGroupContent): the
 * one the picture shows ([current]) and the host's primary display ([primary]).
 */
data class FrameRateTarget(val current: Boolean, val primary: Boolean)

/**
 * The desktop sound's link as the drawer's sound switch hints it (RemoteDrawerSectionGroupContent): [SWITCHING] and
 * [FAILED] get a hint line, the others none.
 */
enum class LinkState { OFF, SWITCHING, ON, FAILED }
