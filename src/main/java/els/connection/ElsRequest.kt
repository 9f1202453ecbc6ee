package els.connection

/** One business message on the ELS connection: its payload, type and message id. */
class ElsRequest(val data: ByteArray, val msgType: Int, val msgId: Int)
