package app.commerce

/**
 * Languages of the membership promo copy: [key] is the banner's JSON key, [tag] the locale tag;
 * the limits count code points (headline and fallback, action, and the resolved headline).
 */
enum class PromoLanguage(
    val key: String,
    val tag: String,
    val headlineLimit: Int,
    val actionLimit: Int,
    val maxCodePoints: Int,
) {
    ZH_HANS("zh-Hans", "zh-Hans-CN", 24, 8, 32),
    EN("en", "en-US", 48, 20, 64),
}
