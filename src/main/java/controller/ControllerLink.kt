package controller

/** RemoteSession's controller link; it calls none of its members. */
class ControllerLink
