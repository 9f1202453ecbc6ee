package device

/** The host a kernel connect attempt is aimed at; failures are reported against its id. */
data class RemoteTarget(val id: String)
