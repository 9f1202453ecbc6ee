package app.session

import app.account.SessionPlanLimits

data class MediaState(
    val revision: Long,
    val requested: MediaStateRequest?,
    val applied: MediaStateApplied,
    val limits: ArrayList<SessionPlanLimits>,
    val caps: MediaStateCaps,
    val ceiling: MediaStateCeiling?,
    val supportsMagicButtons: Boolean,
)
