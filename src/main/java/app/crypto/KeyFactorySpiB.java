/*
 * Final subclass that passes one caller-supplied identifier to KeyFactorySpi and adds nothing.
 */
package app.crypto;

import app.asn1.ObjectIdentifier;

public final class KeyFactorySpiB extends KeyFactorySpi {
    public KeyFactorySpiB(ObjectIdentifier objectIdentifier) {
        super(objectIdentifier);
    }
}
