package remote.session

/** RemoteSession's negotiation record; it reads none of its members. */
class NegotiationAccumulator
