/*
 * Final subclass that passes one caller-supplied identifier to KeyFactorySpi and adds nothing.
 */
package app.crypto;

import app.asn1.ObjectIdentifier;

public final class KeyFactorySpiA extends KeyFactorySpi {
    public KeyFactorySpiA(ObjectIdentifier objectIdentifier) {
        super(objectIdentifier);
    }
}
