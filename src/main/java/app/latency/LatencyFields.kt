package app.latency

/** The field [key] of a decoded latency message, or null when it is missing or not a Double. */
fun readDouble(key: String, fields: Map<String, Any?>): Double? = fields[key] as? Double

/** The field [key] of a decoded latency message, or null when it is missing or not an Int. */
fun readInt(key: String, fields: Map<String, Any?>): Int? = fields[key] as? Int
