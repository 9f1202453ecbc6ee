package app.network

import account.BodyReader
import account.HttpResponseData
import account.HttpTransport

/** One HTTPS request with this reader's connection factory and timeout, sent by [HttpTransport]. */
suspend fun BodyReader.request(
    url: String,
    method: String,
    body: String? = null,
    bearerToken: String? = null,
): HttpResponseData = HttpTransport(reader = this).send(url, method, body, bearerToken)
