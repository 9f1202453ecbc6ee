package remote.session

/** The billing engine handed to RemoteSession; RemoteSession calls none of its members. */
class RemoteBillingEngine
