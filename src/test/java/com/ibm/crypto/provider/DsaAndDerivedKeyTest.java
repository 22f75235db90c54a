/*
 * Checks the provider's DSA key factory and its PKCS5DerivedKey secret-key factory against the
 * JDK's own implementations. The DSA tests create keys with the JDK's SUN provider. Those keys are
 * read through both standard encodings and through the component specs, and the provider's output
 * is then read back by SUN. Foreign encodings and incomplete specs must be refused. The
 * derived-key test compares the output to a fixed PBKDF2 answer and to the JDK's PBKDF2 for a
 * non-ASCII password.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class DsaAndDerivedKeyTest
{
	static final Provider PROVIDER = new IBMJCE();

	@Test
	void dsaKeyFactoryReadsAndWritesTheStandardEncodings() throws Exception
	{
		// SUN supplies the reference key pair, so every later comparison is against an independent
		// implementation rather than the provider's own output.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		DSAPublicKey jdkPublic = (DSAPublicKey) pair.getPublic();
		DSAPrivateKey jdkPrivate = (DSAPrivateKey) pair.getPrivate();
		DSAParams params = jdkPublic.getParams();
		KeyFactory ours = KeyFactory.getInstance("DSA", PROVIDER);

		// Reading the X.509 encoding must keep both the public value and the domain parameters;
		// only P is compared here, and Q is checked on the private side below.
		DSAPublicKey fromEncoding = (DSAPublicKey) ours.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
		assertEquals(jdkPublic.getY(), fromEncoding.getY());
		assertEquals(params.getP(), fromEncoding.getParams().getP());
		assertEquals("DSA", fromEncoding.getAlgorithm());
		// A key built from bare components must encode byte for byte as SUN encodes it, so the
		// provider's encoder is tested as well as its parser.
		DSAPublicKey fromSpec = (DSAPublicKey) ours.generatePublic(
				new DSAPublicKeySpec(jdkPublic.getY(), params.getP(), params.getQ(), params.getG()));
		assertArrayEquals(jdkPublic.getEncoded(), fromSpec.getEncoded());

		DSAPrivateKey privateFromEncoding = (DSAPrivateKey) ours.generatePrivate(
				new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
		assertEquals(jdkPrivate.getX(), privateFromEncoding.getX());
		assertEquals(params.getQ(), privateFromEncoding.getParams().getQ());
		DSAPrivateKey privateFromSpec = (DSAPrivateKey) ours.generatePrivate(
				new DSAPrivateKeySpec(jdkPrivate.getX(), params.getP(), params.getQ(), params.getG()));
		assertArrayEquals(jdkPrivate.getEncoded(), privateFromSpec.getEncoded());
		// SUN reads the provider's PKCS#8 bytes and must get a key equal to the original, so the
		// encoding works in both directions between the two providers.
		KeyFactory jdk = KeyFactory.getInstance("DSA", "SUN");
		assertEquals(jdkPrivate, jdk.generatePrivate(new PKCS8EncodedKeySpec(privateFromSpec.getEncoded())));
	}

	@Test
	void dsaKeyFactoryRefusesOtherEncodings() throws Exception
	{
		KeyFactory ours = KeyFactory.getInstance("DSA", PROVIDER);
		// These four bytes hold no complete key, so both parsers must fail with
		// InvalidKeySpecException rather than any other exception.
		byte[] garbage = { 0x30, 0x03, 0x02, 0x01 };
		assertThrows(InvalidKeySpecException.class, () -> ours.generatePublic(new X509EncodedKeySpec(garbage)));
		assertThrows(InvalidKeySpecException.class, () -> ours.generatePrivate(new PKCS8EncodedKeySpec(garbage)));
		// Valid EC encodings are well-formed but carry another algorithm, so the DSA factory has
		// to check the algorithm and not just the structure.
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		assertThrows(InvalidKeySpecException.class,
				() -> ours.generatePublic(new X509EncodedKeySpec(ec.getPublic().getEncoded())));
		assertThrows(InvalidKeySpecException.class,
				() -> ours.generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded())));
		// Specs with null P, Q and G must be refused when the key is made, not later when it is
		// used.
		assertThrows(InvalidKeySpecException.class,
				() -> ours.generatePublic(new DSAPublicKeySpec(BigInteger.ONE, null, null, null)));
		assertThrows(InvalidKeySpecException.class,
				() -> ours.generatePrivate(new DSAPrivateKeySpec(BigInteger.ONE, null, null, null)));
	}

	@Test
	void pkcs5DerivedKeyIsThePbkdf2KeyOfRfc6070() throws Exception
	{
		// The key length is given in bits: 200 bits is 25 bytes, which is the 50 hex digits
		// expected below.
		PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec("passwordPASSWORDpassword".toCharArray(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(StandardCharsets.US_ASCII), 4096, 200, "HmacSHA1");
		byte[] key = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER).generateSecret(spec).getEncoded();
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", HexFormat.of().formatHex(key));

		// a password beyond ASCII is taken in UTF-8, as the JDK's PBKDF2 takes it
		char[] accented = "p\u00e4ssw\u00f6rd".toCharArray();
		byte[] salt = "saltSALT".getBytes(StandardCharsets.US_ASCII);
		// A length of 160 bits gives a 20-byte key, the same length the PBEKeySpec asks of the
		// JDK, so the two byte arrays can be compared directly.
		byte[] derived = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER)
				.generateSecret(new PKCS5DerivedKeySpec(accented, salt, 1000, 160, "HmacSHA1")).getEncoded();
		byte[] jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(accented, salt, 1000, 160)).getEncoded();
		assertArrayEquals(jdk, derived);
	}
}
