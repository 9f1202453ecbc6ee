package polling

import decision.Decision

/** One poll's answer: the decision as it stands, and whether the poll has nothing more to give. */
data class PollResult(val decision: Decision, val finished: Boolean)
