package app.login

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The QR-login rules AccountServiceClient reads scan and decision answers with (QrLoginValidatorsKt). */
internal object QrLoginProtocol {
    val LOGIN_ID get() = QR_LOGIN_TOKEN_PATTERN
    val PLATFORMS get() = app.login.PLATFORMS
    val APP_VERSION get() = VERSION_PATTERN
    val REQUIRED_DESKTOP_FIELDS get() = ALLOWED_FIELDS
    val OPTIONAL_DESKTOP_FIELDS get() = OPTIONAL_FLAGS

    fun fail(): Nothing = throw InvalidQrLoginResponseException()

    fun schemaVersion(value: JsonObject): Int = value.readSchemaVersion()

    fun readString(value: JsonObject, name: String): String = value.readString(name)

    fun readBoolean(value: JsonObject, name: String): Boolean = value.readBoolean(name)

    fun readInstant(value: JsonObject, name: String): Instant = value.readInstant(name)

    fun isDisplayText(value: String): Boolean = isValidDeviceName(value)
}

/** The TV-pairing rules AccountServiceClient reads scan and decision answers with (PairingPayloadKt). */
internal object TvPairingProtocol {
    val PAIRING_ID get() = TVP_TOKEN_PATTERN
    val APP_VERSION get() = PAIRING_VERSION_PATTERN

    fun fail(): Nothing = throw InvalidQrLoginResponseException()

    /** The answer must hold exactly the given keys plus schemaVersion 1 and the same pairingId. */
    fun requireResponse(element: JsonElement?, pairingId: String, vararg required: String): JsonObject =
        (element ?: fail()).requireSchema(pairingId, *required)

    fun readString(value: JsonObject, name: String): String = value.requireString(name)

    fun readBoolean(value: JsonObject, name: String): Boolean = value.requireBoolean(name)

    fun readInstant(value: JsonObject, name: String): Instant = value.parseInstant(name)
}

/** A decision on a scanned QR login or TV pairing: its wire value, and the state the service answers with. */
enum class QrDecision(val wire: String, val resultState: String) {
    CONFIRM("confirm", "confirmed"),
    DENY("deny", "denied"),
}

interface QrLoginApi {
    suspend fun scanQrLogin(loginId: String): QrLoginScan

    suspend fun decideQrLogin(loginId: String, decision: QrDecision, acknowledgeNetworkWarning: Boolean)
}

interface TvPairingApi {
    suspend fun scanTvPairing(pairingId: String): QrLoginScan

    suspend fun decideTvPairing(pairingId: String, decision: QrDecision, acknowledgeNetworkWarning: Boolean)
}
