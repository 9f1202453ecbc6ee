package account

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The login-device rules AccountServiceClient reads answers with; they are AccountResponseParser's. */
internal object LoginDeviceProtocol {
    val json get() = AccountResponseParser.JSON
    val DEVICE_ID get() = AccountResponseParser.DEVICE_ID_PATTERN
    val MASKED_PHONE get() = AccountResponseParser.MASKED_PHONE_PATTERN
    val FORM_FACTORS get() = AccountResponseParser.FORM_FACTORS

    fun fail(code: String): Nothing = AccountResponseParser.failProtocol(code)

    fun failInvalidResponse(): Nothing = AccountResponseParser.failInvalidResponse()

    fun parseError(status: Int, body: String): LoginDeviceFailure = AccountResponseParser.parseAccountError(status, body)

    fun parseLoginDevices(root: JsonElement): LoginDevicesResponse = AccountResponseParser.parseLoginDevices(root)

    fun readString(value: JsonObject, key: String): String = AccountResponseParser.readString(value, key)

    fun readInt(value: JsonObject, key: String): Int = AccountResponseParser.readInt(value, key)

    fun isValidText(maxLength: Int, value: String): Boolean = with(AccountResponseParser) { value.isValidText(maxLength) }

    fun isValidInstant(value: String): Boolean = with(AccountResponseParser) { value.isIsoTimestamp() }
}
