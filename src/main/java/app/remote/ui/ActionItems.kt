/*
 * Maps requested action keys to list items: restart then shutdown when present, a notice or
 * nothing when neither matches, or one busy indicator overriding both.
 */
package app.remote.ui

object ActionItems {
    val idlePhases: Set<String> = setOf("idle")
    val primaryLabel = ResourceString(2131690085)
    val secondaryLabel = ResourceString(2131690068)

    fun build(actions: Set<String>, phase: String, label: LabelProvider?, busy: Boolean): List<Any> {
        val raw = listOf("restart" to ResourceString(2131690083), "shutdown" to ResourceString(2131690086)).filter { it.first in actions }
        if (busy) return listOf(BusyIndicator)
        if (raw.isEmpty()) return label?.let { listOf(Notice(it, false)) } ?: emptyList()
        // The flag is true only for the phases idle, done and error.
        return raw.map { (key, text) -> LabeledAction(key, text, phase in setOf("idle", "done", "error")) }
    }
}
