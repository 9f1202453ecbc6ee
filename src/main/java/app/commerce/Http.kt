package app.commerce

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Plain commerce POSTs that hand back the status and body instead of failing on a non-2xx status. */
internal object Http {
    /** Posts [fields] as a JSON object with the bearer [token] and the [idempotencyKey] header. */
    suspend fun postStatusResponse(
        url: String,
        fields: Map<String, String>,
        token: String,
        idempotencyKey: String,
    ): PaymentHttpResponse = withContext(Dispatchers.IO) {
        val body = JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString()
        CommerceHttpCall(token, mapOf("Idempotency-Key" to idempotencyKey), ConnectionOpener(), url, "POST", body).execute()
    }
}
