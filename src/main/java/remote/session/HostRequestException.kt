package remote.session

/** A LAN host answered a request with a non-2xx status; [code] is the host's error code, if it sent one. */
class HostRequestException(val status: Int, val code: String?) :
    IllegalStateException(code ?: "Host 请求失败（HTTP $status）")
