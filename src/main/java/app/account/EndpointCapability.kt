package app.account

/** A capability name in a host authorization request or grant. */
typealias EndpointCapability = String
