package app.account

/**
 * The type of a signed kernel signal that the controller sends to the session broker
 * (app.session.SessionController.sendSignal writes [wire] as the signal's "type", as KernelBinding.attach does for
 * "Cancel" and "TakeoverIntent"). Only the kind its callers send is here.
 */
enum class BillingKind(val wire: String) {
    /** The offer and the requested profile, sent once the TURN credential is in (StartSessionContinuation).
     *  The wire name is a guess in the PascalCase of the other signal types. */
    SESSION_INIT("SessionInit"),
}
