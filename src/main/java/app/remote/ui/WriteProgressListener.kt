package app.remote.ui

// Called once, after a request body has been written (RemoteHttp.send's onWriteProgress).
typealias WriteProgressListener = () -> Unit
