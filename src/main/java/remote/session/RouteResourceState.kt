package remote.session

/** State of one public relay route resource; RemoteSession reads none of its members. */
class RouteResourceState
