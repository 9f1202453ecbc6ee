package remote.session

/** RemoteSession's stream stats collector; it calls none of its members. */
class StreamStatsCollector
