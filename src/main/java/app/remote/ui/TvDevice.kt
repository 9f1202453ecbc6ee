package app.remote.ui

/** One display that the host offers for "show on TV": its "device_tv_…" id and its name. */
data class TvDevice(
    val deviceId: String,
    val name: String,
)
