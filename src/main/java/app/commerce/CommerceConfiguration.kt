package app.commerce

/** Where the commerce server is, and the app id and platform that subscription requests name. */
internal data class CommerceConfiguration(
    val baseUrl: String,
    val appId: String,
    val platform: String,
)
