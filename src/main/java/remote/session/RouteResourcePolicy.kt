package remote.session

/** Policy of one public relay route resource; RemoteSession reads none of its members. */
class RouteResourcePolicy
