package els

/** The error-mapping helper's name for [els.connection.ErrorCode2]. */
typealias ErrorCode = els.connection.ErrorCode2
