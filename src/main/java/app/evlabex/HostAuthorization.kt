/*
 * Data holder pairing a host authorization resolution with whether event waiting is supported;
 * toString uses another class name.
 */
package app.evlabex

import app.account.AccountHostAuthorizationResolution

data class HostAuthorization(
    @JvmField val resolution: AccountHostAuthorizationResolution,
    @JvmField val eventWaitSupported: Boolean
) {
    override fun toString(): String =
        "PublicAccountHostAuthorizationResult(resolution=$resolution, eventWaitSupported=$eventWaitSupported)"
}
