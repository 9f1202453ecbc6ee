/*
 * Two-mode function object: variant 0 negates ControllerViewModel.containsIdentity over remoteIds
 * for a map entry's cached identity, and other variants format remoteIds at an integer index as
 * two-digit lowercase hex.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import discovery.CachedItem

class DeviceFilter(val variant: Int, val remoteIds: ArrayList<Any?>) : (Any?) -> Any? {

    override fun invoke(host: Any?): Any? = when (variant) {
        0 -> {
            val entry = host as Map.Entry<*, *>
            val identity = (entry.value as CachedItem).payload.identity
            !ControllerViewModel.containsIdentity(remoteIds, identity.deviceId, identity.publicKeyFingerprintSha256, identity.publicKeySpkiBase64)
        }
        else -> String.format("%02x", remoteIds[host as Int])
    }
}
