package app.evlabex

import app.account.PublicTurnCredential

/**
 * The TURN credential that a public session's media will use ([credential]) and when it arrived ([fetchedAt], ms
 * since boot, the controller's elapsed clock). MediaCoroutine's media wait returns it.
 */
internal data class RemoteMediaFrame(val credential: PublicTurnCredential, val fetchedAt: Long)
