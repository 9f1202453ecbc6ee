/*
 * Holds string resources for remote-screen titles and tabs, plus helpers that pick a page title,
 * map a subpage to its parent and compute a landscape scale.
 */
package app.remote.ui

object RemotePageTexts {
    val defaultTitle = TextRes(2131690958)

    val settingsTitle = TextRes(2131690115)

    val connectTitle = TextRes(2131690120)

    val pairTitle = TextRes(2131690116)

    val devicesTitle = TextRes(2131690121)

    val errorTitle = TextRes(2131690910)

    val pointerTitle = TextRes(2131690123)

    val touchTitle = TextRes(2131690125)

    val emptyTitle = TextRes(2131690122)

    fun computeScale(
        widthPx: Int,
        heightPx: Int
    ): Float {
        // Returns 1 unless both sides are positive and the width exceeds the height. For example,
        // 2000x1000 gives 1000 * 0.97 / 2000 = 0.485.
        if (widthPx <= 0 || heightPx <= 0 || widthPx <= heightPx) return 1f
        return heightPx * 0.97f / widthPx
    }

    val pageTabs = listOf<Pair<String, LabelProvider>>(
        "touch" to TextRes(2131690118),
        "pointer" to TextRes(2131690132)
    )

    fun titleFor(page: ScreenPage, deviceName: String?) = when (page) {
        // A device name that is null or blank after trimming falls back to defaultTitle.
        ScreenPage.MAIN -> deviceName?.trim()?.takeIf { it.isNotEmpty() }?.let(::LiteralText)
            ?: defaultTitle

        ScreenPage.SETTINGS -> TextRes(2131691038)
        ScreenPage.POINTER -> pointerTitle
    }

    /**
     * SETTINGS and POINTER both lead back to MAIN; any other page gives null.
     */
    fun resolvePage(route: ScreenPage) = when (route) {
        ScreenPage.SETTINGS -> ScreenPage.MAIN
        ScreenPage.POINTER -> ScreenPage.MAIN
        else -> null
    }

    val emptyMessage = TextRes(2131690111)
}
