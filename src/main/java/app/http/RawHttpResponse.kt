package app.http

/** An HTTP status with the undecoded response body. */
class RawHttpResponse(val status: Int, val body: ByteArray)
