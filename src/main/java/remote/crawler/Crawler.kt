package remote.crawler

/** The crawler handed to RemoteSession; RemoteSession calls none of its members. */
class Crawler
