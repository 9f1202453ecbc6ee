package transport

import app.session.IceSdpObserver

/** The SDP / add-ICE observer that resumes a suspended caller (IceSdpObserver). */
typealias ContinuationObserver = IceSdpObserver
