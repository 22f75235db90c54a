/*
 * Implements a password-based DES cipher provider. engineInit turns a password key, salt and
 * iteration count into a DES key and IV, then passes them to an inner DESCipher. Every update,
 * final, block size, output size and IV call is forwarded to that inner cipher. The salt and
 * iterationCount fields are shared state: engineInit sets them and engineGetParameters reads them
 * back, so parameters exist only after an init. Wrap and unwrap run the same initialised cipher
 * over encoded key bytes, and every message and algorithm name comes from stringTable.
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

public final class PBEWithMD5AndDESCipher extends CipherSpi {
	/**
	 * Inner cipher fixed at construction to mode stringTable[9] and padding stringTable[11];
	 * engineSetMode and engineSetPadding accept only those same names, so they never reconfigure
	 * it.
	 */
	protected DESCipher cipher;
	/**
	 * Eight-byte salt from the last init; it stays null until then, which makes
	 * engineGetParameters return null.
	 */
	protected byte[] salt;
	/**
	 * Digest rounds for key derivation; it keeps its last value across inits, so an init without
	 * parameters reuses the count from an earlier spec or the default of 10.
	 */
	protected int iterationCount = 10;

	public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Construction fails with a SecurityException when IBMJCE.isAllowed rejects this class,
		// before the inner cipher is created.
		if(!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(stringTable[10]);
		cipher = new DESCipher(stringTable[9], stringTable[11]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// A null mode is accepted as a no-op, and the name comparison ignores case.
		if(mode == null || mode.equalsIgnoreCase(stringTable[9]))
			return;
		throw new NoSuchAlgorithmException(stringTable[13] + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if(padding == null || padding.equalsIgnoreCase(stringTable[11]))
			return;
		throw new NoSuchPaddingException(stringTable[12] + padding);
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int i) {
		return cipher.engineGetOutputSize(i);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters param;
		PBEParameterSpec spec;
		if(salt == null)
			return null;
		param = null;
		// The spec pairs the current salt with the current count, so the result reflects the state
		// left by the most recent init.
		spec = new PBEParameterSpec(salt, iterationCount);
		try {
			// Lookup and init failures become unchecked exceptions because this method's signature
			// allows no checked ones.
			param = AlgorithmParameters.getInstance(stringTable[8], stringTable[4]);
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(stringTable[15]);
		} catch(NoSuchProviderException e) {
			throw new RuntimeException(stringTable[15]);
		}
		try {
			param.init(spec);
		} catch(InvalidParameterSpecException e) {
			throw new RuntimeException(stringTable[14]);
		}
		return param;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Decryption needs the encryptor's salt and count, which this overload cannot receive, so
		// those modes are refused; other modes take the null-spec path and get a fresh random
		// salt.
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(stringTable[0]);
		try {
			engineInit(opmode, key, ((AlgorithmParameterSpec) (null)), random);
		} catch(InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		MessageDigest messagedigest;
		byte keyAndSalt[];
		byte digest[];
		DESKey k;
		IvParameterSpec spec;
		if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && param == null)
			throw new InvalidAlgorithmParameterException(stringTable[0]);
		try {
			// The key's algorithm name, upper-cased, must start with stringTable[8], the same name
			// engineGetParameters asks for.
			if(key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[8]))
				throw new InvalidKeyException(stringTable[6]);
			if(param == null) {
				// Without parameters a random 8-byte salt is drawn from random, and iterationCount
				// is left unchanged.
				salt = new byte[8];
				random.nextBytes(salt);
			} else
			if(param instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec)param).getSalt();
				// Salt must be exactly 8 bytes and the count positive; a positive count also
				// ensures digest is a new hash result rather than the keyAndSalt buffer that is
				// zeroed below.
				if(salt.length != 8)
					throw new InvalidAlgorithmParameterException(stringTable[3]);
				iterationCount = ((PBEParameterSpec)param).getIterationCount();
				if(iterationCount <= 0)
					throw new InvalidAlgorithmParameterException(stringTable[3]);
			} else {
				throw new InvalidAlgorithmParameterException(stringTable[7]);
			}
			// Derives the DES key (first 8 bytes) and IV (last 8 bytes) by iterated MD5 over password and salt.
			byte password[] = key.getEncoded();
			// The buffer is password bytes followed by salt; for example, a 6-byte password gives
			// 14 bytes, with the password at 0..5 and the salt at 6..13.
			keyAndSalt = new byte[password.length + salt.length];
			System.arraycopy(password, 0, keyAndSalt, 0, password.length);
			Arrays.fill(password, (byte)0);
			System.arraycopy(salt, 0, keyAndSalt, password.length, salt.length);
			digest = keyAndSalt;
			messagedigest = MessageDigest.getInstance(stringTable[5], stringTable[4]);
			// Each round hashes the previous output: round one hashes the password-salt buffer and
			// later rounds hash the prior digest, so with the default count of 10 the key material
			// is the tenth digest.
			for(int iter = 0; iter < iterationCount; iter++) {
				messagedigest.update(digest);
				digest = messagedigest.digest();
			}

			Arrays.fill(keyAndSalt, (byte)0);

			k = new DESKey(digest);
			// The IV takes bytes 8 to 15 of the final digest, so the digest must be at least 16
			// bytes long.
			spec = new IvParameterSpec(digest, 8, 8);
			// Opmode and random go to the inner cipher unchanged.
			cipher.engineInit(opmode, k, spec, random);
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch(NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec spec = null;
		try {
			// Null parameters stay null, so the spec overload still refuses decrypt and draws a
			// fresh salt for encrypt.
			if(params != null)
				spec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
		} catch(InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(stringTable[1]);
		}
		engineInit(opmode, key, spec, random);
	}

	protected byte[] engineUpdate(byte input[], int inputOff, int inputLen) {
		return cipher.engineUpdate(input, inputOff, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOff, int inputLen, byte output[], int outputOff) throws ShortBufferException {
		return cipher.engineUpdate(input, inputOff, inputLen, output, outputOff);
	}

	protected byte[] engineDoFinal(byte input[], int inputOff, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOff, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOff, int inputLen, byte output[], int outputOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOff, inputLen, output, outputOff);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Reports a fixed 56 whatever key is passed.
		return 56;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte result[];
		result = null;
		try {
			byte encodedkey[] = key.getEncoded();
			// A key with no encoding, or an empty one, cannot be wrapped.
			if(encodedkey == null || encodedkey.length == 0)
				throw new InvalidKeyException(stringTable[2]);
			// Wrapping encrypts the encoded key in a single final call, using the key and IV set
			// by the last init.
			result = engineDoFinal(encodedkey, 0, encodedkey.length);
		} catch(BadPaddingException e) { }
		return result;
	}

	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		byte encodedKey[] = null;
		try {
			// Padding and block-size failures both surface as an InvalidKeyException with no
			// message.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch(BadPaddingException e) {
			throw new InvalidKeyException();
		} catch(IllegalBlockSizeException ibe) {
			throw new InvalidKeyException();
		}
		Key unwrappedKey = null;
		// ConstructKeys rebuilds the decrypted bytes according to the requested key type; any
		// other type value leaves the result null.
		switch(wrappedKeyType) {
			case Cipher.PRIVATE_KEY:
				unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.PUBLIC_KEY:
				unwrappedKey = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY:
				unwrappedKey = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
				break;
			default:
				break;
		}
		return unwrappedKey;
	}

	private static final String stringTable[];
	// Builds the string table, XOR-decoding each entry with a rotating five-character key.
	static {
		// Sixteen slots, which the loop below fills in order from 0 to 15.
		String[] table = new String[0x10];
		String[] target = table;
		int slot = 0;
		String encoded = "";
		// Step starts at -1, so the first pass hits the default branch and fills slot 0.
		int step = -1;
		char chars[];
		int length;
		decode:
		for (;;) {
			chars = encoded.toCharArray();
			length = chars.length;
			for (int index = 0; length > index; index++) {
				// The position modulo 5 picks which of the five key characters is XORed in.
				switch (index % 5) {
				case 0:
					chars[index] = (char) (chars[index] ^ '/');
					break;
				case 1:
					chars[index] = (char) (chars[index] ^ '0');
					break;
				case 2:
					chars[index] = (char) (chars[index] ^ 'E');
					break;
				case 3:
					chars[index] = (char) (chars[index] ^ 'v');
					break;
				default:
					chars[index] = (char) (chars[index] ^ 'h');
					break;
				}
			}
			String decoded = (new String(chars)).intern();
			// Each case stores the decoded text in the current slot, then sets up the next slot
			// and step: step n fills slot n+1, and step 14 fills slot 15 and leaves the loop.
			switch (step) {
			case 0:
				target[slot] = decoded;
				target = table;
				slot = 0x2;
				encoded = "";
				step = 0x1;
				break;
			case 1:
				target[slot] = decoded;
				target = table;
				slot = 0x3;
				encoded = "";
				step = 0x2;
				break;
			case 2:
				target[slot] = decoded;
				target = table;
				slot = 0x4;
				encoded = "";
				step = 0x3;
				break;
			case 3:
				target[slot] = decoded;
				target = table;
				slot = 0x5;
				encoded = "";
				step = 0x4;
				break;
			case 4:
				target[slot] = decoded;
				target = table;
				slot = 0x6;
				encoded = "";
				step = 0x5;
				break;
			case 5:
				target[slot] = decoded;
				target = table;
				slot = 0x7;
				encoded = "";
				step = 0x6;
				break;
			case 6:
				target[slot] = decoded;
				target = table;
				slot = 0x8;
				encoded = "";
				step = 0x7;
				break;
			case 7:
				target[slot] = decoded;
				target = table;
				slot = 0x9;
				encoded = "";
				step = 0x8;
				break;
			case 8:
				target[slot] = decoded;
				target = table;
				slot = 0xA;
				encoded = "";
				step = 0x9;
				break;
			case 9:
				target[slot] = decoded;
				target = table;
				slot = 0xB;
				encoded = "";
				step = 0xa;
				break;
			case 10:
				target[slot] = decoded;
				target = table;
				slot = 0xC;
				encoded = "";
				step = 0xb;
				break;
			case 11:
				target[slot] = decoded;
				target = table;
				slot = 0xD;
				encoded = "";
				step = 0xc;
				break;
			case 12:
				target[slot] = decoded;
				target = table;
				slot = 0xE;
				encoded = "";
				step = 0xd;
				break;
			case 13:
				target[slot] = decoded;
				target = table;
				slot = 0xF;
				encoded = "";
				step = 0xe;
				break;
			case 14:
				target[slot] = decoded;
				break decode;
			default:
				target[slot] = decoded;
				target = table;
				slot = 1;
				encoded = "";
				step = 0x0;
				break;
			}
		}
		// The table is assigned to the static field only after all sixteen slots are set.
		stringTable = table;
	}
}
