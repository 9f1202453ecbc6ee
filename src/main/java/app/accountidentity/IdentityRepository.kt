package app.accountidentity

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import kotlinx.serialization.json.JsonElement

/**
 * Lookups of the device identity and signatures over stored records.
 */
interface IdentityRepository {
    suspend fun currentDeviceIdentity(): DeviceIdentityPublic

    suspend fun loadRecord(payload: String): String

    suspend fun loadRecordFor(json: JsonElement): String
}
