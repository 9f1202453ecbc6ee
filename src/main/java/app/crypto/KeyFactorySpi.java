/*
 * Key factory that turns parsed key structures into the app's own PrivateKeyImpl and PublicKeyImpl
 * objects, and turns those objects back into standard encoded key specs. The no-argument
 * constructor hands BaseKeyFactory the shared two-identifier set, while the other constructor
 * hands it one identifier chosen by the caller. engineGetKeySpec and engineTranslateKey reject any
 * key that is not one of those two types.
 */
package app.crypto;

import app.parsers.ListFactory;
import app.crypto.base.BaseKeyFactory;
import app.asn1.ObjectIdentifier;
import app.remote.ui.Helpers;
import app.algorithms.AlgorithmOids;
import app.util.EncodingUtils;
import app.pkcs.PrivateKeyInfoData;
import app.converters.KeyConverter;
import app.x509.SubjectPublicKeyData;
import app.keys.AlgorithmStructure;
import app.keys.PrivateKeyStructure;
import app.keys.PublicKeyStructure;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

public class KeyFactorySpi extends BaseKeyFactory {
	/**
	 * Filled once by the static block, and every instance built with the no-argument constructor
	 * receives this same set object.
	 */
	public static final HashSet supportedOids;

	static {
		HashSet hashSet = new HashSet();
		supportedOids = hashSet;
		hashSet.add(AlgorithmOids.primaryOid);
		supportedOids.add(AlgorithmOids.alternateOid);
	}

	public KeyFactorySpi() {
		super(supportedOids);
	}

	public KeyFactorySpi(ObjectIdentifier objectIdentifier) {
		super(objectIdentifier);
	}

	/**
	 * A private key yields a PKCS8EncodedKeySpec and a public key an X509EncodedKeySpec, each
	 * built from getEncoded. The requested class must be that spec type or a subclass of it. For
	 * example, asking a PublicKeyImpl for KeySpec.class reaches the final throw, while a key of
	 * any other type throws earlier with its own class in the message.
	 */
	@Override
	public final KeySpec engineGetKeySpec(Key key, Class cls) throws InvalidKeySpecException {
		if(key instanceof PrivateKeyImpl){
			if(PKCS8EncodedKeySpec.class.isAssignableFrom(cls)){
				return new PKCS8EncodedKeySpec(((PrivateKeyImpl) key).getEncoded());
			}
		} else {
			if(!(key instanceof PublicKeyImpl)){
				throw new InvalidKeySpecException("Unsupported key type: " + key.getClass() + ".");
			}

			if(X509EncodedKeySpec.class.isAssignableFrom(cls)){
				return new X509EncodedKeySpec(((PublicKeyImpl) key).getEncoded());
			}
		}

		throw new InvalidKeySpecException(Helpers.concatWithClass("Unknown key specification: ", cls, "."));
	}

	/**
	 * Returns the very same object for the app's own key types and converts nothing, so a key from
	 * any other source always throws.
	 */
	@Override
	public final Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key instanceof PrivateKeyImpl) {
			return key;
		}
		if (key instanceof PublicKeyImpl) {
			return key;
		}
		throw new InvalidKeyException("Unsupported key type");
	}

	/**
	 * ListFactory must return a PrivateKeyStructure, or the cast throws. The field named encoded
	 * receives the name of the structure's AlgorithmStructure parameters as a string.
	 */
	@Override
	public final PrivateKey generatePrivate(PrivateKeyInfoData privateKeyInfoData) throws IOException {
		PrivateKeyImpl privateKeyImpl = new PrivateKeyImpl();
		PrivateKeyStructure privateKeyInfo = (PrivateKeyStructure) ListFactory.createKey(privateKeyInfoData);
		privateKeyImpl.exponent = privateKeyInfoData.attributes;
		privateKeyImpl.privateKeyInfo = privateKeyInfo;
		privateKeyImpl.encoded = EncodingUtils.asString(((AlgorithmStructure) privateKeyInfo.parameters).name);
		return privateKeyImpl;
	}

	/**
	 * Same pattern through KeyConverter, and getAlgorithm later reports the parameters'
	 * AlgorithmStructure name stored here.
	 */
	@Override
	public final PublicKey generatePublic(SubjectPublicKeyData subjectPublicKeyData) throws IOException {
		PublicKeyImpl publicKeyImpl = new PublicKeyImpl();
		publicKeyImpl.publicKeyInfo = (PublicKeyStructure) KeyConverter.createKey(subjectPublicKeyData);
		publicKeyImpl.algorithm = EncodingUtils.asString(((AlgorithmStructure) publicKeyImpl.publicKeyInfo.parameters).name);
		return publicKeyImpl;
	}
}
