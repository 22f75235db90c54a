/*
 * Implements a password-based cipher that derives a DES key and IV from a password key and a salt,
 * then hands all block work to a wrapped DESCipher. engineInit must run first: it picks or checks
 * the salt and iteration count, hashes password plus salt repeatedly, and initialises desCipher
 * with the result. The update, doFinal, block-size, output-size and IV calls all forward to that
 * desCipher, and wrap and unwrap reuse engineDoFinal. The salt and iterationCount fields are
 * shared state that engineGetParameters reports back. Exception messages and algorithm names come
 * from a static string table filled at class load.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndDESCipher extends CipherSpi {

	protected byte[] salt;
	/**
	 * Starts at 10 and is replaced only by a PBEParameterSpec, so an init without parameters
	 * reuses whatever count the previous init left here.
	 */
	protected int iterationCount = 10;
	protected DESCipher desCipher;
	private static final String[] strings;
	/**
	 * Builds the 16-entry table by XORing each character of a source string with a mask chosen by
	 * index modulo 5, then interning the result into the next slot. The switch advances type from
	 * 0 to 15, and the loop returns right after slot 15 is filled.
	 */
	private static final String[] clinit() {
		String[] strs = new String[16];
		String str="";
		String dec;
		int type=0;
		do{
			char[] ca=str.toCharArray();
			// each character is XORed with a repeating five-value mask
			for(int idx=0;ca.length>idx;idx++){
				int mask;
				switch(idx%5){
					case 0: mask=52;break;
					case 1: mask=62;break;
					case 2: mask=6;break;
					case 3: mask=124;break;
					default: mask=57;break;
				}
				ca[idx]^=mask;
			}
			dec=new String(ca).intern();
		switch(type){
			case 0: strs[0]=dec;str="";type=1;break;
			case 1: strs[1]=dec;str="";type=2;break;
			case 2: strs[2]=dec;str="";type=3;break;
			case 3: strs[3]=dec;str="";type=4;break;
			case 4: strs[4]=dec;str="";type=5;break;
			case 5: strs[5]=dec;str="";type=6;break;
			case 6: strs[6]=dec;str="";type=7;break;
			case 7: strs[7]=dec;str="";type=8;break;
			case 8: strs[8]=dec;str="";type=9;break;
			case 9: strs[9]=dec;str="";type=10;break;
			case 10: strs[10]=dec;str="";type=11;break;
			case 11: strs[11]=dec;str="";type=12;break;
			case 12: strs[12]=dec;str="";type=13;break;
			case 13: strs[13]=dec;str="";type=14;break;
			case 14: strs[14]=dec;str="";type=15;break;
			case 15: strs[15]=dec;
				return strs;
		}
		}while(true);
	}
	static {
		strings = clinit();
	}

	public PBEWithMD2AndDESCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Construction fails with SecurityException when IBMJCE.isAllowed rejects this class.
		if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[9]);

		// The mode and padding names given here are the same table entries that engineSetMode and
		// engineSetPadding accept, so the wrapper admits only the configuration desCipher already
		// has.
		desCipher = new DESCipher(strings[8], strings[7]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// A null mode is accepted and changes nothing; any other name must match the built-in
		// mode, ignoring case.
		if (mode != null && !mode.equalsIgnoreCase(strings[8])) {
			throw new NoSuchAlgorithmException(strings[10] + mode);
		}
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		if (padding != null && !padding.equalsIgnoreCase(strings[7])) {
			throw new NoSuchPaddingException(strings[13] + padding);
		}
	}

	protected int engineGetBlockSize() {
		return desCipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return desCipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return desCipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		// Before a successful engineInit there is no salt, so there are no parameters to report.
		if (salt == null) {
			return null;
		}
		PBEParameterSpec s = new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters params;
		// Lookup and init failures surface as RuntimeException, because this method declares no
		// checked exceptions.
		try {
			params = AlgorithmParameters.getInstance(strings[4], strings[5]);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(strings[14]);
		} catch (NoSuchProviderException nspe) {
			throw new RuntimeException(strings[14]);
		}
		try {
			params.init(s);
		} catch (InvalidParameterSpecException ipse) {
			throw new RuntimeException(strings[15]);
		}
		return params;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {

		// This overload has no parameters to carry a salt, so decryption and unwrapping are
		// rejected up front. Encryption passes on a null spec, which makes the other overload draw
		// a fresh salt.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			throw new InvalidKeyException(strings[6]);
		}
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		// Decrypting needs the salt and count used to encrypt; without params there is nothing to
		// rebuild the key from.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
				&& (params == null)) {
			throw new InvalidAlgorithmParameterException(strings[6]);
		}

		try {
			if ((key == null)
					|| (!key.getAlgorithm().toUpperCase().startsWith(strings[4]))) {
				throw new InvalidKeyException(strings[1]);
			}

			// With no params, a random 8-byte salt is drawn from the caller's SecureRandom, so
			// random must be non-null on this path.
			if (params == null) {
				salt = new byte[8];
				random.nextBytes(salt);
			} else if (!(params instanceof PBEParameterSpec)) {
				throw new InvalidAlgorithmParameterException(strings[0]);
			} else {
				salt = ((PBEParameterSpec) params).getSalt();
				// A salt of any length other than 8 and a non-positive count are rejected with the
				// same message.
				if (salt.length != 8) {
					throw new InvalidAlgorithmParameterException(strings[2]);
				}
				iterationCount = ((PBEParameterSpec) params)
						.getIterationCount();
				if (iterationCount <= 0) {
					throw new InvalidAlgorithmParameterException(strings[2]);
				}
			}
			byte[] passwdBytes = key.getEncoded();
			byte[] saltedPasswd = new byte[passwdBytes.length + salt.length];
			System.arraycopy(passwdBytes, 0, saltedPasswd, 0,
					passwdBytes.length);
			// The password copy is cleared once it is in saltedPasswd; its length is still valid
			// for the next copy.
			java.util.Arrays.fill(passwdBytes, (byte) 0);
			System.arraycopy(salt, 0, saltedPasswd, passwdBytes.length,
					salt.length);
			MessageDigest md = MessageDigest.getInstance(strings[3],
					strings[5]);
			byte[] currentDigest = saltedPasswd;
			// Each digest() call resets md, so round one hashes password plus salt and each later
			// round hashes only the previous digest. For example, a 5-byte password gives a
			// 13-byte first input, and with the default count of 10 the digest is applied ten
			// times in all.
			for (int i = 0; i < iterationCount; i++) {
				md.update(currentDigest);
				currentDigest = md.digest();
			}
			java.util.Arrays.fill(saltedPasswd, (byte) 0);

			/*
			 * Now, the first 8 bytes of currentDigest is the DES key, and the
			 * second 8 bytes of currentDigest is the IV.
			 */
			DESKey derivedKey = new DESKey(currentDigest);
			// The final digest must be at least 16 bytes, because the IV is read from offsets 8 to
			// 15.
			AlgorithmParameterSpec ivParams = new IvParameterSpec(currentDigest, 8, 8);
			desCipher.engineInit(opmode, derivedKey, ivParams, random);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		PBEParameterSpec aps = null;

		try {
			// Null params become a null spec, so the same rules apply as in the other overloads: a
			// fresh salt when encrypting, rejection when decrypting.
			if (params != null) {
				aps = params
						.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
			}
		} catch (InvalidParameterSpecException ipse) {
			throw new InvalidAlgorithmParameterException(strings[11]);
		}
		engineInit(opmode, key, aps, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return desCipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return desCipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return desCipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		return desCipher.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Reports the fixed DES effective key length for any key, without inspecting it.
		return 56;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] result = null;
		try {
			byte[] encodedKey = key.getEncoded();
			// A key with no encoding cannot be wrapped; otherwise its encoding is encrypted with
			// the current init state.
			if (encodedKey == null || encodedKey.length == 0) {
				throw new InvalidKeyException(strings[12]);
			}
			result = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException bpe) {
		}
		return result;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String type,
			int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;
		byte[] encodedKey = null;
		try {
			// Padding and block-size failures while decrypting are both reported as
			// InvalidKeyException.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException bpe) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// ConstructKeys rebuilds the decrypted bytes according to keyType; any other keyType value
		// leaves key null, and null is returned.
		switch (keyType) {
		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(encodedKey, type);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.decodePrivateKey(encodedKey, type);
			break;
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.decodePublicKey(encodedKey, type);
			break;
		}
		return key;
	}

} // PBEWithMD2AndDESCipher
