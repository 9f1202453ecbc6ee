package app.login

/** The account source handed to LoginController as its last argument; the controller calls no member of it. */
interface CheckProgramDeliveryContinuation
