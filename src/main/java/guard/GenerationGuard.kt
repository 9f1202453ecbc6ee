package guard

import app.remote.ui.SessionStep
import session.SessionCallback

/** Runs a session step only while the generation and the LAN session it was started for are still current. */
internal object GenerationGuard {
    /**
     * Runs [step] when [captured] equals [live] and [sameLan] holds; otherwise hands over to [onStale]
     * (which step-over behaviour the stale case gets is a guess: SessionCallback kind 3 cancels).
     */
    suspend fun run(captured: Int, live: Int, sameLan: Boolean, onStale: SessionCallback, step: SessionStep): Any? =
        if (captured == live && sameLan) step.run() else onStale.run()
}
