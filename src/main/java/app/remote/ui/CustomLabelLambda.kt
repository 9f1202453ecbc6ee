/*
 * Builds lambdas: a settings copy using "custom", and a constant function.
 */
package app.remote.ui

internal fun customSelection(value: Int): (RemoteMediaTargetSettings) -> RemoteMediaTargetSettings = { it.copy("custom", value) }

internal fun constantValue(value: Int): (Int) -> Int = { value }
