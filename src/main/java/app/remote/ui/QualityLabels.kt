package app.remote.ui

/**
 * Labels of the quality choices that VideoTiers does not list. A guess: no resource names a 720p label, so it is
 * shown in the form of video_tier_1080p's text.
 */
internal object QualityLabels {
    val hd720: LabelProvider = LiteralText("720P")
}
