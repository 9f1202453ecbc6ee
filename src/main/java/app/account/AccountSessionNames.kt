package app.account

/** The names callers give the stored account session record (ControllerRetryCoroutine, the reminder coroutines, BackgroundJob). */
typealias AccountSession = AccountSessionSecretRecord

typealias SessionSecretRecord = AccountSessionSecretRecord
