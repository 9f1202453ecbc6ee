package app.login

/** The outcome screen content (title, body, tone, rescan offer) under the name the screens use. */
typealias PermissionOutcome = Result
