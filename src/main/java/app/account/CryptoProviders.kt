/*
 * Supplies Ed25519 signing and X25519 key-agreement objects, all created from one lazily built
 * Bouncy Castle provider that is passed straight to each getInstance call. Every getter access
 * returns a new JCA object, so callers never share an instance's state.
 */
package app.account

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Signature
import javax.crypto.KeyAgreement
import org.bouncycastle.jce.provider.BouncyCastleProvider

public object CryptoProviders {
    /**
     * Built on first use and then reused by every getter below.
     */
    val bouncyCastleProvider: BouncyCastleProvider by lazy {
        BouncyCastleProvider()
    }

    val eD25519Signature: Signature
        get() = Signature.getInstance(
            "Ed25519",
            this.bouncyCastleProvider
        )

    /**
     * Delegates to the getter, so each call yields a fresh Signature that must be initialised
     * before use.
     */
    fun newEd25519Signature(): Signature = eD25519Signature

    val x25519KeyAgreement: KeyAgreement
        @Throws(NoSuchAlgorithmException::class)
        get() = KeyAgreement.getInstance(
            "X25519",
            this.bouncyCastleProvider
        )

    val x25519KeyFactory: KeyFactory
        @Throws(NoSuchAlgorithmException::class)
        get() = KeyFactory.getInstance(
            "X25519",
            this.bouncyCastleProvider
        )

    val x25519KeyPairGenerator: KeyPairGenerator
        get() = KeyPairGenerator.getInstance(
            "X25519",
            this.bouncyCastleProvider
        )
}
