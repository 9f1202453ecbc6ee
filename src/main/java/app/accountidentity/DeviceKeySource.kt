package app.accountidentity

import app.account.CryptoCodec
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import java.security.PrivateKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** An account's identity scope in the identity index: its key, its device identity, and whether it still uses the unassigned legacy key. */
typealias AccountScope = ControllerAccountSelection

/** A decoded device identity with its private key, as IdentityManager caches it. */
data class DeviceKeySource(
    val identity: DeviceIdentityPublic,
    val privateKey: PrivateKey,
)

/** Signs with one scope's identity; it neither reads nor changes IdentityManager's cached default identity. */
class ScopedSigner(
    private val deviceKeys: DeviceKeySource,
    private val identities: IdentityManager,
) : IdentityRepository {
    override suspend fun currentDeviceIdentity(): DeviceIdentityPublic = deviceKeys.identity.copy()

    override suspend fun loadRecord(payload: String): String =
        withContext(Dispatchers.Default) { IdentityManager.signPayload(identities, deviceKeys, payload) }

    override suspend fun loadRecordFor(json: JsonElement): String = loadRecord(CryptoCodec.serializeElement(json))
}
