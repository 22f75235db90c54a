/*
 * Checks the provider's EC and DH key factories and key agreements against the JDK's SunEC and
 * SunJCE providers. The helpers make JDK key pairs; for DH, a fixed seed gives the same pair each
 * time. Each agreement runs in the fixed order init, doPhase, generateSecret, and the secret is
 * taken both as a new array and into a caller's buffer at an offset. Further tests cover a
 * three-party ring, refusal of bad peer keys and early secret calls, and a hand-made small curve
 * with a peer point of the wrong order. The file ends with the TLS premaster generator and
 * Krb5Debug.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.security.krb5.Krb5Debug;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

class KeyAgreementTest
{
	static final Provider PROVIDER = new IBMJCE();

	static KeyPair ecPair(String curve) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
		generator.initialize(new ECGenParameterSpec(curve));
		return generator.generateKeyPair();
	}

	/** A DH key pair of the JDK's 2048-bit group, the same for the same seed. */
	static KeyPair dhPair(int seed) throws Exception
	{
		// SHA1PRNG is asked for by name because, once it is seeded before first use, its output
		// follows the seed alone; that makes the generated DH pair repeatable.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(seed);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "SunJCE");
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	/** A key on a curve of the test's own, which the JDK's EC key classes don't take. */
	record CurveKey(BigInteger getS, ECPoint getW, ECParameterSpec getParams) implements ECPrivateKey, ECPublicKey
	{
		/**
		 * The record's component names match the interface getters, so getS, getW and getParams
		 * come from the record itself, and one type serves as a private key (S set, W null) or as
		 * a public key (W set, S null).
		 */
		public String getAlgorithm()
		{
			return "EC";
		}

		public String getFormat()
		{
			return null;
		}

		/**
		 * With no format and no encoding, the provider can use this key only through the
		 * ECPrivateKey and ECPublicKey getters.
		 */
		public byte[] getEncoded()
		{
			return null;
		}
	}

	/**
	 * doPhase is called with true, so this is a two-party agreement and the secret can be taken at
	 * once.
	 */
	static byte[] agree(KeyAgreement agreement, Key mine, Key peer) throws Exception
	{
		agreement.init(mine);
		agreement.doPhase(peer, true);
		return agreement.generateSecret();
	}

	static byte[] agreeIntoBuffer(KeyAgreement agreement, Key mine, Key peer) throws Exception
	{
		agreement.init(mine);
		agreement.doPhase(peer, true);
		// 300 bytes leaves room for the 3-byte offset plus a 256-byte secret from a 2048-bit
		// prime; the bytes before the offset are never read.
		byte[] buffer = new byte[300];
		// The returned count, not the buffer length, sets how many bytes are copied, so a secret
		// shorter than the prime is compared at its true length.
		int length = agreement.generateSecret(buffer, 3);
		return Arrays.copyOfRange(buffer, 3, 3 + length);
	}

	@Test
	void keyFactoriesReadJdkKeysAndGiveTheSameEncodings() throws Exception
	{
		KeyPair ec = ecPair("secp256r1");
		ECPublicKey ecPublic = (ECPublicKey) ec.getPublic();
		KeyFactory ecFactory = KeyFactory.getInstance("EC", PROVIDER);
		assertArrayEquals(ecPublic.getEncoded(),
				ecFactory.generatePublic(new X509EncodedKeySpec(ecPublic.getEncoded())).getEncoded());
		assertArrayEquals(ecPublic.getEncoded(),
				ecFactory.generatePublic(new ECPublicKeySpec(ecPublic.getW(), ecPublic.getParams())).getEncoded());
		assertArrayEquals(ec.getPrivate().getEncoded(),
				ecFactory.generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded())).getEncoded());
		ECPrivateKey ecPrivate = (ECPrivateKey) ecFactory.generatePrivate(
				new ECPrivateKeySpec(((ECPrivateKey) ec.getPrivate()).getS(), ecPublic.getParams()));
		// Only the scalar is compared; the provider's private key is not re-encoded here, unlike
		// in the PKCS#8 round trip above.
		assertEquals(((ECPrivateKey) ec.getPrivate()).getS(), ecPrivate.getS());

		KeyPair dh = dhPair(1);
		DHPublicKey dhPublic = (DHPublicKey) dh.getPublic();
		DHParameterSpec params = dhPublic.getParams();
		KeyFactory dhFactory = KeyFactory.getInstance("DH", PROVIDER);
		assertArrayEquals(dhPublic.getEncoded(),
				dhFactory.generatePublic(new X509EncodedKeySpec(dhPublic.getEncoded())).getEncoded());
		DHPublicKey fromSpec = (DHPublicKey) dhFactory.generatePublic(
				new DHPublicKeySpec(dhPublic.getY(), params.getP(), params.getG()));
		assertEquals(dhPublic.getY(), fromSpec.getY());
		assertEquals(params.getP(), fromSpec.getParams().getP());
		assertArrayEquals(dh.getPrivate().getEncoded(),
				dhFactory.generatePrivate(new PKCS8EncodedKeySpec(dh.getPrivate().getEncoded())).getEncoded());
	}

	@Test
	void agreementsGiveTheJdkSecret() throws Exception
	{
		KeyPair ours = ecPair("secp256r1");
		KeyPair theirs = ecPair("secp256r1");
		// The JDK computes the secret from the other side (their private key with our public key),
		// so the match also shows that the agreement is symmetric.
		byte[] expected = agree(KeyAgreement.getInstance("ECDH", "SunEC"), theirs.getPrivate(), ours.getPublic());
		KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", PROVIDER);
		assertArrayEquals(expected, agree(ecdh, ours.getPrivate(), theirs.getPublic()));
		// The same KeyAgreement is used again after generateSecret; init resets it, and the second
		// run must give the same bytes through the offset-based call.
		assertArrayEquals(expected, agreeIntoBuffer(ecdh, ours.getPrivate(), theirs.getPublic()));

		KeyPair dhOurs = dhPair(2);
		KeyPair dhTheirs = dhPair(3);
		// Seeds 2 and 3 give two different parties from the same 2048-bit group, which the
		// agreement needs.
		byte[] dhExpected = agree(KeyAgreement.getInstance("DiffieHellman", "SunJCE"), dhTheirs.getPrivate(),
				dhOurs.getPublic());
		KeyAgreement dh = KeyAgreement.getInstance("DiffieHellman", PROVIDER);
		assertArrayEquals(dhExpected, agree(dh, dhOurs.getPrivate(), dhTheirs.getPublic()));
		assertArrayEquals(dhExpected, agreeIntoBuffer(dh, dhOurs.getPrivate(), dhTheirs.getPublic()));
	}

	@Test
	void threePartiesAgreeOverEcdh() throws Exception
	{
		KeyPair a = ecPair("secp256r1");
		KeyPair b = ecPair("secp256r1");
		KeyPair c = ecPair("secp256r1");
		// Each party needs its own KeyAgreement, because all three stay mid-agreement between the
		// two loops.
		KeyAgreement[] parties = { KeyAgreement.getInstance("ECDH", PROVIDER), KeyAgreement.getInstance("ECDH", PROVIDER),
				KeyAgreement.getInstance("ECDH", PROVIDER) };
		KeyPair[] pairs = { a, b, c };
		Key[] intermediate = new Key[3];
		for (int i = 0; i < 3; i++)
		{
			parties[i].init(pairs[i].getPrivate());
			// Party i first combines its private key with the public key of the party before it in
			// the ring: a with C, b with A, c with B. Passing false returns the partial result as
			// a key instead of ending the agreement.
			intermediate[i] = parties[i].doPhase(pairs[(i + 2) % 3].getPublic(), false);
		}
		byte[][] secrets = new byte[3][];
		// The second loop can only start after the first loop has finished, because party 0 needs
		// intermediate[2], which is made last.
		for (int i = 0; i < 3; i++)
		{
			// Each party applies its private key to the partial key of the party before it:
			// a·(cB), b·(aC), c·(bA). All three give the same point abc·G.
			parties[i].doPhase(intermediate[(i + 2) % 3], true);
			secrets[i] = parties[i].generateSecret();
		}
		assertArrayEquals(secrets[0], secrets[1]);
		assertArrayEquals(secrets[1], secrets[2]);
		// The three-party secret must differ from the plain a-with-B secret, so the second phase
		// really changed the result.
		assertFalse(Arrays.equals(secrets[0], agree(KeyAgreement.getInstance("ECDH", PROVIDER), a.getPrivate(), b.getPublic())));
	}

	@Test
	void agreementsRefuseForeignKeysAndEarlySecrets() throws Exception
	{
		KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", PROVIDER);
		ecdh.init(ecPair("secp256r1").getPrivate());
		// generateSecret before the last doPhase has no peer key, so it must throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ecdh.generateSecret());
		Key otherCurve = ecPair("secp384r1").getPublic();
		// A P-384 public key does not match the P-256 private key's curve and must be refused at
		// doPhase.
		assertThrows(InvalidKeyException.class, () -> ecdh.doPhase(otherCurve, true));

		KeyAgreement dh = KeyAgreement.getInstance("DiffieHellman", PROVIDER);
		KeyPair pair = dhPair(4);
		DHParameterSpec params = ((DHPublicKey) pair.getPublic()).getParams();
		dh.init(pair.getPrivate());
		// A public value of 1 is accepted by the key factory; the agreement itself must reject it
		// at doPhase.
		Key one = KeyFactory.getInstance("DH", PROVIDER).generatePublic(
				new DHPublicKeySpec(BigInteger.ONE, params.getP(), params.getG()));
		assertThrows(InvalidKeyException.class, () -> dh.doPhase(one, true));
	}

	@Test
	void ecdhRefusesAPeerPointOutsideTheGeneratorsSubgroup() throws Exception
	{
		// y^2 = x^3 + x + 5 over F(103) has 106 points: the generator (1, 25) has the order 53, the cofactor
		// is 2, and (95, 0) has the order 2
		ECParameterSpec curve = new ECParameterSpec(
				new EllipticCurve(new ECFieldFp(BigInteger.valueOf(103)), BigInteger.ONE, BigInteger.valueOf(5)),
				new ECPoint(BigInteger.ONE, BigInteger.valueOf(25)), BigInteger.valueOf(53), 2);
		KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", PROVIDER);
		// The scalar 2 with the peer point 7G gives 14G = (33, 53).
		Key mine = new CurveKey(BigInteger.TWO, null, curve);
		// 7 times the generator is (50, 61); 14 times it is (33, 53)
		Key peer = new CurveKey(null, new ECPoint(BigInteger.valueOf(50), BigInteger.valueOf(61)), curve);
		// The secret is the x coordinate alone, 33. Because the field prime 103 fits in one byte,
		// the secret is the single byte 33.
		assertArrayEquals(new byte[] { 33 }, agree(ecdh, mine, peer));
		// A point with y = 0 is its own negative, so doubling it gives the point at infinity. That
		// makes its order 2, outside the order-53 subgroup, and doPhase must refuse it.
		Key orderTwo = new CurveKey(null, new ECPoint(BigInteger.valueOf(95), BigInteger.ZERO), curve);
		ecdh.init(mine);
		assertThrows(InvalidKeyException.class, () -> ecdh.doPhase(orderTwo, true));
	}

	@Test
	void dhSecretShorterThanThePrimeKeepsItsFirstByte() throws Exception
	{
		DHParameterSpec params = ((DHPublicKey) dhPair(5).getPublic()).getParams();
		KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
		// With a private exponent of 1, the secret is the peer's value itself mod p: here 0x1234.
		Key mine = factory.generatePrivate(new DHPrivateKeySpec(BigInteger.ONE, params.getP(), params.getG()));
		Key peer = factory.generatePublic(new DHPublicKeySpec(BigInteger.valueOf(0x1234), params.getP(), params.getG()));
		KeyAgreement dh = KeyAgreement.getInstance("DiffieHellman", PROVIDER);
		// The expected result is the two bytes 0x12 0x34, not padded with leading zeros to the
		// 256-byte length of the prime. The buffer form must report the same 2-byte length.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, agree(dh, mine, peer));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, agreeIntoBuffer(dh, mine, peer));
	}

	@Test
	void tlsPremasterSecretCarriesTheVersion() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", PROVIDER);
		// Without init the generator has no version to write, so generateKey must throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> generator.generateKey());
		generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3));
		byte[] secret = generator.generateKey().getEncoded();
		// The secret is 48 bytes. Its first two bytes are the major and minor version given to the
		// spec, here 3 and 3.
		assertEquals(48, secret.length);
		assertEquals(3, secret[0]);
		assertEquals(3, secret[1]);
	}

	@Test
	void krb5DebugIsOffWithoutItsConfiguration()
	{
		// Both the general check and the CRYPTO category must report false in a plain test run.
		assertFalse(Krb5Debug.on());
		assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
	}
}
