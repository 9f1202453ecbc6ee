package app.evlabex

/** An ICE candidate as the signalling payload carries it (CandidateData). */
interface IceCandidate2
