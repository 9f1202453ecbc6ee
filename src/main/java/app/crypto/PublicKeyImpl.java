/*
 * Public key whose identity is its encoded bytes: equals and hashCode both go through getEncoded,
 * which encodes publicKeyInfo once and then reuses the cached result.
 */
package app.crypto;

import app.util.KeyEncoder;
import app.math.MathUtils;
import java.security.Key;
import java.security.PublicKey;
import java.util.Arrays;
import app.keys.PublicKeyStructure;

public final class PublicKeyImpl implements PublicKey, Key {
    public transient String algorithm;
    /**
     * Filled on the first getEncoded call and never refreshed, so publicKeyInfo must be set before
     * any encoding, equality or hash call.
     */
    public transient byte[] encodedCache;
    public transient PublicKeyStructure publicKeyInfo;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PublicKeyImpl) {
            PublicKeyImpl publicKeyImpl = (PublicKeyImpl) obj;
            return Arrays.equals(getEncoded(), publicKeyImpl.getEncoded());
        }
        return false;
    }

    @Override
    public final String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public final byte[] getEncoded() {
        if (this.encodedCache == null) {
            this.encodedCache = MathUtils.encode(this.publicKeyInfo);
        }
        return KeyEncoder.copyOf(this.encodedCache);
    }

    @Override
    public final String getFormat() {
        return "X.509";
    }

    @Override
    public final int hashCode() {
        return KeyEncoder.hashCodeOf(getEncoded());
    }
}
