package transport

/** RemoteSession's transport registry; it calls none of its members. */
class TransportRegistry
