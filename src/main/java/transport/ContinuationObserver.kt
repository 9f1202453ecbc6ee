package transport

/** The SDP / add-ICE observer that resumes a suspended caller (app.session.IceSdpObserver). */
typealias ContinuationObserver = app.session.IceSdpObserver
