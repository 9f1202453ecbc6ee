package account

/** A non-2xx answer to a device-authenticated request, carrying the parsed failure. */
typealias AccountDeviceException = DeviceListState

typealias AccountServiceError = LoginDeviceFailure

typealias AuthenticatedLoginDevices = LoginDevicesResponse

typealias ConnectionRecord = ConnectionRecordView

typealias DeviceClientInfo = AccountDeviceClientInfo

/** Supplies the device id and device access token that device-authenticated account requests send. */
interface DeviceAccessTokenProvider {
    suspend fun deviceId(): String

    /** Null when the device has no access; forceRefresh skips a cached token. */
    suspend fun accessToken(forceRefresh: Boolean): String?

    fun invalidateCache()
}
