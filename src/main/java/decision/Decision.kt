package decision

/** A host's decision on a request; [state] is "decided" once it is final (RemoteCoroutine kind 14). */
data class Decision(val state: String)

/** The messages that answer one decision, sent in order over a data channel (RemoteCoroutine's batch kind). */
data class DecisionBatch(val messages: List<String>)
