package app.account

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** The ephemeral X25519 key of this side and the key exchange that advertised its public half. */
class LocalKeyPair(
    val privateKey: X25519PrivateKeyParameters,
    val keyExchange: PublicSignalKeyExchange,
)
