package account

/** The public signal kinds; the same enum as app.account.SignalKind. */
typealias SignalKind = app.account.SignalKind
