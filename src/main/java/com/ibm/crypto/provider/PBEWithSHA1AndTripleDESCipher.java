/*
 * Derives a 24-byte DESedeKey and an IV from a password key, a salt and an iteration count, then
 * hands all data processing to a wrapped DESedeCipher. An engineInit overload must run first. It
 * checks the key, takes or generates the salt, digests each salt half with the password, and
 * initializes the inner cipher with the derived key and IV. The update, final, block size, output
 * size and IV calls delegate to that inner cipher, and engineGetParameters reports the salt and
 * iteration count kept in fields. Wrap and unwrap reuse the final-operation path on key encodings.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class
PBEWithSHA1AndTripleDESCipher extends CipherSpi {
	/**
	 * The constructor builds this inner cipher. Every data call is forwarded to it, so it holds
	 * the state between the init, update and final calls.
	 */
	protected DESedeCipher cipher;
	/**
	 * Used when init gets no parameter spec. A PBEParameterSpec replaces it, and the new value
	 * stays in place for later inits that pass none.
	 */
	protected int iterationCount = 10;
	/**
	 * This stays null until an init reaches salt selection, and engineGetParameters returns null
	 * while it is null.
	 */
	protected byte[] salt;
	/**
	 * Length of the salt generated when no spec is given. It splits into two 10-byte halves for
	 * the key derivation.
	 */
	private static final int SALT_LENGTH = 20;

public
PBEWithSHA1AndTripleDESCipher()
	throws NoSuchAlgorithmException, NoSuchPaddingException
{
	// Refuse construction unless the provider accepts this class
	if (!IBMJCE.isAllowed(this.getClass()))
		throw new SecurityException(strings[5]);

	// Mode and padding are fixed once here, which is why engineSetMode and engineSetPadding accept
	// only these same names.
	cipher = new DESedeCipher();
	cipher.engineSetMode(strings[2]);
	cipher.engineSetPadding(strings[3]);
}

protected void
engineSetMode (String mode) throws NoSuchAlgorithmException
{
	// A null mode is accepted and changes nothing. Any name other than the one set in the
	// constructor fails, though case is ignored.
	if (mode != null) {
		if (!mode.equalsIgnoreCase(strings[2]))
			throw new NoSuchAlgorithmException(strings[1] + mode);
	}
}

protected void
engineSetPadding (String padding) throws NoSuchPaddingException
{
	if (padding != null) {
		if (!padding.equalsIgnoreCase(strings[3]))
			throw new NoSuchPaddingException(strings[4] + padding);
	}
}

protected int
engineGetBlockSize()
{
	return cipher.engineGetBlockSize();
}

protected int
engineGetOutputSize (int inputLen)
{
	return cipher.engineGetOutputSize(inputLen);
}

protected byte[]
engineGetIV()
{
	return cipher.engineGetIV();
}

protected AlgorithmParameters
engineGetParameters()
{
	AlgorithmParameters result = null;

	if (salt == null)
		return result;

	PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
	try {
		// Looks up the parameters object by the same name that keys must start with in engineInit,
		// from the provider that also supplies the digest.
		result = AlgorithmParameters.getInstance(strings[9], strings[7]);
	} catch (NoSuchAlgorithmException e) {
		throw new RuntimeException(strings[8]);
	} catch (NoSuchProviderException e) {
		throw new RuntimeException(strings[8]);
	}
	try {
		result.init(spec);
	} catch (InvalidParameterSpecException e) {
		throw new RuntimeException(strings[6]);
	}
	return (result);
}

protected void
engineInit(int opmode, Key key, SecureRandom random)
   throws InvalidKeyException
{
// Decryption and unwrapping need the salt and count used at encryption, so without parameters they
// are refused instead of getting a fresh random salt.
if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
	try {
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	} catch (InvalidAlgorithmParameterException e) {
		throw new RuntimeException(e.getMessage());
	}
} else
	throw new InvalidKeyException(strings[10]);
}

protected void
engineInit (
	 int ciphMode,
	 Key pbeKey,
	 AlgorithmParameterSpec spec,
	 SecureRandom random
	)
	throws InvalidKeyException, InvalidAlgorithmParameterException
{
	// Same rule as the three-argument init. Only encrypt and wrap may continue with a null spec,
	// and the code below then generates a random salt.
	if ((ciphMode == Cipher.DECRYPT_MODE || ciphMode == Cipher.UNWRAP_MODE)
		&& (spec == null)
	) {
		throw new InvalidAlgorithmParameterException(strings[10]);
	}

	try {
		/*
		 * Get DES parameters ready
		 */
		if (pbeKey == null
			|| !pbeKey.getAlgorithm()
					.toUpperCase()
					.startsWith(strings[9])
		) {
			throw new InvalidKeyException(strings[11]);
		}
		byte[] key = pbeKey.getEncoded();

		if (spec == null) {
			salt = new byte [SALT_LENGTH];
			// The generated salt is kept in the field so that engineGetParameters can hand it to
			// the decrypting side.
			random.nextBytes(salt);
		} else if (spec instanceof PBEParameterSpec) {
			salt = ((PBEParameterSpec) spec).getSalt();
			// Eight bytes is the minimum because the comparison below reads salt[0] through
			// salt[7], and each half must hold at least four bytes.
			if (salt.length < 8) {
				throw new InvalidAlgorithmParameterException(strings[13]);
			}
			iterationCount = ((PBEParameterSpec) spec).getIterationCount();
			if (iterationCount <= 0) {
				throw new InvalidAlgorithmParameterException(strings[13]);
			}
		} else
			throw new InvalidAlgorithmParameterException(
							strings[14]);

		/*
		 * Now digest the data key/password
		 */
		MessageDigest md = MessageDigest.getInstance(strings[12], strings[7]);

		// Counts how many of the first four salt bytes equal the byte four places later. i reaches
		// 4 only if all four match.
		int i = 0;
		for (; i < 4; i++) {
			if (salt[i] != salt[i+4])
				break;
		}
		if (i == 4) {
			/*
			 * Rearrange the first four bytes of salt if they
			 * are the same as the next four bytes
			 */
			for (i=0; i<2; i++) {
				// For a b c d, the first pass gives d b a d and the second gives d a b d. The salt
				// changes in place, so the stored field holds the new bytes.
				byte s = salt[i];

				salt[i] = salt[3 - i];
				salt[2] = s;
			}
		}

		byte[] digest = null;
		IvParameterSpec ivSpec = null;
		for (i=0; i < 2; i++) {
			/*
			 * Hash each half of the salt with the password
			 * iterationCount times
			 */
			byte[] halfSalt = new byte[salt.length/2];

			System.arraycopy(salt,i*(salt.length/2),halfSalt,0,halfSalt.length);
			// Each round digests the previous result followed by the password. digest() resets md,
			// so the next round and the next half start clean.
			for (int j = 0; j < iterationCount; j++)
			{
				md.update(halfSalt);
				md.update(key);
				halfSalt = md.digest();
			}
			// The key takes 16 bytes of the first half's final digest and 8 of the second's. The
			// IV is bytes 8 to 15 of the second, so the digest must be at least 16 bytes long.
			if (i == 0) {
				digest = new byte [1*8*3];
				System.arraycopy (halfSalt,0,digest,0,16);
			}
			else {
				System.arraycopy (halfSalt,0,digest,16,8);
				ivSpec = new IvParameterSpec(halfSalt,8,8);
			}
		}

		// Clears the password bytes taken from getEncoded once both halves are done, so this array
		// no longer holds them.
		Arrays.fill(key, (byte)0);

		DESedeKey desKey = new DESedeKey(digest);
		cipher.engineInit(ciphMode, desKey, ivSpec, random);
	} catch (NoSuchAlgorithmException e) {
		throw new RuntimeException(e.getMessage());
	} catch (NoSuchProviderException e) {
		throw new RuntimeException(e.getMessage());
	}
}

protected void
engineInit (
	 int ciphMode,
	 Key pbeKey,
	 AlgorithmParameters params,
	 SecureRandom random
	)
	throws InvalidKeyException, InvalidAlgorithmParameterException
{
	PBEParameterSpec spec = null;
	if (params != null) {
		try {
			// Null params pass a null spec on, so the null-spec rules of the main init apply.
			spec = params.getParameterSpec(
						PBEParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(
							strings[15]);
		}
	}

	engineInit(ciphMode, pbeKey, spec, random);
}

protected byte[]
engineUpdate (byte[] input, int offset, int len)
{
	return cipher.engineUpdate(input, offset, len);
}

protected int
engineUpdate (
	 byte[] input, int inputOffset, int inputLength,
	 byte[] output, int outputOffset
	)
	throws ShortBufferException
{
	return cipher.engineUpdate(input, inputOffset, inputLength,
				   output, outputOffset);
}

protected byte[]
engineDoFinal (byte[] input, int offset, int len)
	throws IllegalBlockSizeException, BadPaddingException
{
	return cipher.engineDoFinal(input, offset, len);
}

protected int
engineDoFinal (
	 byte[] input, int inputOffset, int inputLength,
	 byte[] output, int outputOffset
	)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
{
	return cipher.engineDoFinal (input, inputOffset, inputLength,
					   output, outputOffset);
}

protected int
engineGetKeySize(Key key) throws InvalidKeyException
{
	// 192 minus 24 gives 168.
	return 192 - 8 * 3;	// 192 key bits less 24 parity bits
}

protected byte[]
engineWrap (Key key) throws IllegalBlockSizeException, InvalidKeyException
{
	byte[] result = null;
	try {
		byte[] encoded = key.getEncoded();
		// Null or empty encodings are refused before anything is encrypted.
		if (encoded == null || encoded.length == 0)
			throw new InvalidKeyException(strings[0]);
		result = engineDoFinal(encoded, 0, encoded.length);
	} catch (BadPaddingException e) {
	}
	return result;
}

protected Key
engineUnwrap (byte[] wrappedKey, String algname, int type)
   throws InvalidKeyException, NoSuchAlgorithmException
{
	byte[] encoded = null;
	try {
		// Padding and block-size failures during decryption are both reported as an invalid key
		// with no message.
		encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
		throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
		throw new InvalidKeyException();
	}
	Key key = null;
	// Any type other than the three key kinds leaves key null, and null is returned.
	switch (type) {
	case Cipher.PUBLIC_KEY:
		key = ConstructKeys.decodePublicKey(encoded, algname);
		break;
	case Cipher.PRIVATE_KEY:
		key = ConstructKeys.decodePrivateKey(encoded, algname);
		break;
	case Cipher.SECRET_KEY:
		key = ConstructKeys.makeSecretKey(encoded, algname);
		break;
	}
	return key;
}


	/*
	 * Obfuscated Strings
	 */
	private static final String[] strings;

	static {
	// Fills the sixteen-entry text table once at class load. Each pass XORs a literal character by
	// character with one of five values chosen by position mod 5. Because i0 starts at -1 and hits
	// the default case, slot 0 is stored first, then slots 1 through 15, and the loop breaks after
	// slot 15.
	int i0 = -1;
	String[] s0 = new String[16];
	String s1 = "";
	while (true) {
	char[] c0 = s1.toCharArray(); int i1 = c0.length;
	for (int i2 = 0; i1 > i2; i2++) { char c1 = c0[i2];
	switch (i2 % 5) {
	case 0: c1 ^= '['; break;
	case 1: c1 ^= ')'; break;
	case 2: c1 ^= 'O'; break;
	case 3: c1 ^= '~'; break;
	default: c1 ^= 25; break;
	}
	c0[i2] = c1;
	}
	s1 = (new String(c0)).intern();
	switch (i0) {
	case 0: s0[1] = s1; s1 = ""; i0 = 1; continue;
	case 1: s0[2] = s1; s1 = ""; i0 = 2; continue;
	case 2: s0[3] = s1; s1 = ""; i0 = 3; continue;
	case 3: s0[4] = s1; s1 = ""; i0 = 4; continue;
	case 4: s0[5] = s1; s1 = ""; i0 = 5; continue;
	case 5: s0[6] = s1; s1 = ""; i0 = 6; continue;
	case 6: s0[7] = s1; s1 = ""; i0 = 7; continue;
	case 7: s0[8] = s1; s1 = ""; i0 = 8; continue;
	case 8: s0[9] = s1; s1 = ""; i0 = 9; continue;
	case 9: s0[10] = s1; s1 = ""; i0 = 10; continue;
	case 10: s0[11] = s1; s1 = ""; i0 = 11; continue;
	case 11: s0[12] = s1; s1 = ""; i0 = 12; continue;
	case 12: s0[13] = s1; s1 = ""; i0 = 13; continue;
	case 13: s0[14] = s1; s1 = ""; i0 = 14; continue;
	case 14: s0[15] = s1; break;
	default: s0[0] = s1; s1 = ""; i0 = 0; continue;
	}
	break;
	}
	strings = s0; }
}
