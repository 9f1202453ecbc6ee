/*
 * Object identifier constants, all under 1.3.6.1.4.1.11591, built in declaration order when the
 * interface initializes. Three fields take their values from static methods: two construct several
 * identifiers and keep only the last one, and the third yields a constant true.
 */
package app.oid;

import app.asn1.ObjectIdentifier;

public interface OidConstants {
	/**
	 * Holds 1.3.6.1.4.1.11591.12.2, the last identifier that createKerberosRootOids builds.
	 */
	public static final ObjectIdentifier kerberosRootOid = createKerberosRootOids();

	public static ObjectIdentifier createKerberosRootOids() {
		new ObjectIdentifier("1.3.6.1.4.1.11591.1");
		new ObjectIdentifier("1.3.6.1.4.1.11591.2");
		new ObjectIdentifier("1.3.6.1.4.1.11591.2.1");
		new ObjectIdentifier("1.3.6.1.4.1.11591.2.1.1");
		new ObjectIdentifier("1.3.6.1.4.1.11591.3");
		new ObjectIdentifier("1.3.6.1.4.1.11591.12");
		return new ObjectIdentifier("1.3.6.1.4.1.11591.12.2");
	}

	public static final ObjectIdentifier kerberosExtensionOid = createKerberosExtensionOids();

	/**
	 * Returns 1.3.6.1.4.1.11591.13.2, which is also the parent arc of every numbered field that
	 * follows.
	 */
	public static ObjectIdentifier createKerberosExtensionOids() {
		new ObjectIdentifier("1.3.6.1.4.1.11591.13");
		return new ObjectIdentifier("1.3.6.1.4.1.11591.13.2");
	}

	public static final ObjectIdentifier kerberosOidOne = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.1");

	public static final ObjectIdentifier kerberosOidTwo = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.2");

	public static final ObjectIdentifier kerberosOidThree = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.3");

	public static final ObjectIdentifier kerberosOidFour = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.4");

	/**
	 * The last arc of each numbered field matches its name; for example, kerberosOidTwentyOne ends
	 * in .21 and kerberosOidFortyFour in .44.
	 */
	public static final ObjectIdentifier kerberosOidTwentyOne = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.21");

	public static final ObjectIdentifier kerberosOidTwentyTwo = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.22");

	public static final ObjectIdentifier kerberosOidTwentyThree = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.23");

	public static final ObjectIdentifier kerberosOidTwentyFour = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.24");

	public static final ObjectIdentifier kerberosOidFortyOne = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.41");

	public static final ObjectIdentifier kerberosOidFortyTwo = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.42");

	public static final ObjectIdentifier kerberosOidFortyThree = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.43");

	public static final ObjectIdentifier kerberosOidFortyFour = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.44");

	public static final boolean legacyOidsRegistered = registerLegacyOids();

	/**
	 * Always returns true once its constructor and branch calls finish. If any of them throws,
	 * initialization of the interface fails and the first access raises
	 * ExceptionInInitializerError.
	 */
	public static boolean registerLegacyOids() {
		new ObjectIdentifier("1.3.6.1.4.1.11591.14");
		new ObjectIdentifier("1.3.6.1.4.1.11591.14.1");
		new ObjectIdentifier("1.3.6.1.4.1.11591.15").branch("1");
		return true;
	}
}
