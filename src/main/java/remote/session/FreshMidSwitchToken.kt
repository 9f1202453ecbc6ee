/*
 * Bundles a connection generation with a request key and a media mid.
 */
package remote.session

data class FreshMidSwitchToken(val connectionGeneration: Int, val requestKey: String, val mediaMid: String)
