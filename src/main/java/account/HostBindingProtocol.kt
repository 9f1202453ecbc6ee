package account

import app.account.HostBindingSupport
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** The host-binding rules AccountServiceClient checks offers with; they are HostBindingSupport's. */
internal object HostBindingProtocol {
    val DEVICE_ID get() = HostBindingSupport.deviceIdPattern
    val BINDING_ID get() = HostBindingSupport.bindingCodePattern
    val BINDING_CODE get() = HostBindingSupport.pairingCodePattern

    /** A missing value fails like any other non-object. */
    fun requireObject(value: JsonElement?, keys: Set<String>): JsonObject = HostBindingSupport.validateOffer(value ?: JsonNull, keys)

    fun parseInstant(value: String): Instant? = HostBindingSupport.parseInstantStrict(value)
}
