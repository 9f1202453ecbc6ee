package transport

import app.session.Permit

/** The link that carries a kernel session's public requests: the session's active handle. */
typealias PublicLink = Permit

/** A link is open while its handle is still active. */
fun Permit.Companion.isOpen(link: Permit): Boolean = isActive(link)
