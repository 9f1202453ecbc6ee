package app.update

/** What the update prompt shows: the level, the version on offer and where to get it. */
data class UpdateInfo(
    val level: DismissLevel,
    val version: String?,
    val updateUrl: String?,
) {
    companion object {
        val NONE = UpdateInfo(DismissLevel.NONE, null, null)
    }
}
