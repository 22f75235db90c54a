/*
 * Carries the client version and an optional secret in a form that cannot be changed from outside.
 * The secret is copied on the way in and again on every read, and null stays null, meaning no
 * secret was supplied.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the TLS RSA premaster secret: the client's protocol version and, optionally, the
 * encoded secret to use instead of a new one.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec
{
	// Data Members

	private final int majorVersion;
	private final int minorVersion;
	private final byte[] encodedSecret;

	public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion)
	{
		this(majorVersion, minorVersion, null);
	}

	public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret)
	{
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		// Copied, so later changes to the caller's array do not reach the spec.
		this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	/**
	 * The encoded secret, or null when a new one is to be made.
	 */
	public byte[] getEncodedSecret()
	{
		return encodedSecret == null ? null : encodedSecret.clone();
	}
}
