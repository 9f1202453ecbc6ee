package app.session

/** The build flags that session code reads (FilteringDecoderFactory). The Maven build makes the release variant. */
internal object BuildConfig {
    const val DEBUG = false
}
