package app.session

/** Whether the host can show or hide its cursor in the capture (the capture-cursor request); unknown until it answers. */
internal enum class RemoteCursorSupport { UNKNOWN, SUPPORTED, UNSUPPORTED }
