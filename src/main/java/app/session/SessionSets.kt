package app.session

/** Sets that session code shares ([DefaultSets]). */
object SessionSets {
    /** The default set: empty (a guess; its only reader, DefaultSets.defaultSet, gives no contents). */
    @JvmField
    val defaults: Set<String> = emptySet()
}
