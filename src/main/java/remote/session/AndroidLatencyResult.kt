/*
 * Pairs one latency sample with the decision made about it.
 */
package remote.session

import app.account.RemoteLatencyDecision
import app.account.RemoteLatencySample

data class AndroidLatencyResult(val sample: RemoteLatencySample, val decision: RemoteLatencyDecision)
