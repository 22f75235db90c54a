package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements PBEWithSHAAnd40BitRC4.
 */

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {
	protected RC4 rc4Cipher;
	protected byte[] salt;
	protected int iterationCount = 10;
	private static final String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	/**
	 * Unmasks a string stored XOR-masked with a repeating five-value key.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 64;
				break;
			case 2:
				mask = 95;
				break;
			case 3:
				mask = 51;
				break;
			default:
				mask = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public PBEWithSHAAnd40BitRC4() throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		//
		// Make sure this Class is allowed
		// to be accessed by external Classes
		//
		if (!IBMJCE.isAllowed(this.getClass()))
			throw new SecurityException(strings[8]);

		rc4Cipher = new RC4();

	}

	/**
	 * Sets the mode of this cipher.
	 * 
	 * @param mode
	 *            the cipher mode
	 * 
	 * @exception NoSuchAlgorithmException
	 *                if the requested cipher mode does not exist
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException(strings[7]);
	}

	/**
	 * Sets the padding mechanism of this cipher.
	 * 
	 * @param padding
	 *            the padding mechanism
	 * 
	 * @exception NoSuchPaddingException
	 *                if the requested padding mechanism does not exist
	 */
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		throw new NoSuchPaddingException(strings[6]);
	}

	/**
	 * Returns the block size (in bytes).
	 * 
	 * @return the block size (in bytes)
	 */
	protected int engineGetBlockSize() {
		return rc4Cipher.engineGetBlockSize();
	}

	/**
	 * Returns the length in bytes that an output buffer would need to be in
	 * order to hold the result of the next <code>engineUpdate</code> or
	 * <code>engineDoFinal</code> operation, given the input length
	 * <code>inputLen</code> (in bytes).
	 * 
	 * @param inputLen
	 *            the input length (in bytes)
	 * 
	 * @return the required output buffer size (in bytes)
	 */
	protected int engineGetOutputSize(int inputLen) {
		return rc4Cipher.engineGetOutputSize(inputLen);
	}

	/**
	 * Returns the initialization vector (IV).
	 * 
	 * @return the initialization vector (IV).
	 */
	protected byte[] engineGetIV() {
		return rc4Cipher.engineGetIV();
	}

	/**
	 * Returns the parameters used with this cipher.
	 * 
	 * @return the parameters used with this cipher, which may be null.
	 */
	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params;

		// If there was no salt specified, there is no parameter specified.
		if (salt == null)
			return null;

		// Construct a PBEParameterSpec
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

		try {
			params = AlgorithmParameters.getInstance(strings[2], strings[10]);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(strings[9]);
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException(strings[9]);
		}

		try {
			params.init(paramSpec);
		} catch (InvalidParameterSpecException ex) {
			throw new RuntimeException(strings[11]);
		}
		return params;
	}

	/**
	 * Initializes this cipher object with the specified
	 * <code>opmode<code>, 
	 * <code>key</code> and <code>random</code> source. 
	 * 
	 * @param opmode
	 *            cipher mode (encryption or decryption)
	 * @param key
	 *            the cipher key
	 * @param random
	 *            the source of randomness associated with this seed
	 * 
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                cipher
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[4]);

		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Initializes this cipher object with the specified
	 * <code>opmode<code>, 
	 * <code>key</code>, <code>params</code> and <code>random</code> source. 
	 * 
	 * @param opmode
	 *            cipher mode (encryption or decryption)
	 * @param key
	 *            the cipher key
	 * @param algParams
	 *            the PBEParameterSpec
	 * @param random
	 *            the source of randomness associated with this seed
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                if <code>params</code> is inappropriate for initializing
	 *                this cipher
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                cipher
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec algParams, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Decryption and unwrapping need the parameters.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && algParams == null)
			throw new InvalidAlgorithmParameterException(strings[4]);

		try {
			// Make sure we were passed a key.
			if (key == null
					|| !key.getAlgorithm().toUpperCase().startsWith(
							strings[2]))
				throw new InvalidKeyException(strings[5]);

			// If there was no algorithm parameter
			// specified, generate the parameters
			if (algParams == null) {
				salt = new byte[8];
				random.nextBytes(salt);
			} else {

				// Cast to a PBEParameterSpec.
				if (!(algParams instanceof PBEParameterSpec))
					throw new InvalidAlgorithmParameterException(strings[1]);

				// Extract the salt.
				salt = ((PBEParameterSpec) algParams).getSalt();

				// Extract the iteration count.
				iterationCount = ((PBEParameterSpec) algParams)
						.getIterationCount();
			}

			// Generate the secret key.
			byte[] keyMaterial = key.getEncoded();
			char[] passwordToUse;

			// Convert password to 7 bit ASCII.
			passwordToUse = new char[keyMaterial.length];
			for (int i = 0; i < passwordToUse.length; i++) {
				passwordToUse[i] = (char) (keyMaterial[i] & 0x007F);
			}
			// Zero out keyMaterial as it is no longer needed
			Arrays.fill(keyMaterial, (byte) 0);

			// Derive a 40-bit key
			keyMaterial = PBEKeyDerivation.deriveKey((byte) 1,
					strings[3], passwordToUse, salt, iterationCount, 5);

			Arrays.fill(passwordToUse, ' ');
			RC4SecretKey secretKey = new RC4SecretKey(keyMaterial);

			// Initialize RC4 with the secret key
			rc4Cipher.engineInit(opmode, secretKey, random);

		} catch (NoSuchAlgorithmException ex) {
			throw new InvalidKeyException(ex.toString());
		}

	}

	/**
	 * Initializes this cipher object with the specified
	 * <code>opmode<code>, 
	 * <code>key</code>, <code>params</code> and <code>random</code> source. 
	 * 
	 * @param opmode
	 *            cipher mode (encryption or decryption)
	 * @param key
	 *            the cipher key
	 * @param params
	 *            the AlgorithmParameters object
	 * @param random
	 *            the source of randomness associated with this seed
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                if <code>params</code> is inappropriate for initializing
	 *                this cipher
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                cipher
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// if there was a parameter specified, cast
		// it to a PBEParameterSpec and process it.
		PBEParameterSpec pbeParams = null;
		if (params != null) {
			try {
				pbeParams = params.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException ex) {
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
		}
		engineInit(opmode, key, pbeParams, random);

	}

	/**
	 * Continues a multiple-part encryption or decryption operation, depending
	 * on how this cipher is initialized.
	 * 
	 * <p>
	 * The first <code>inputLen</code> bytes in the <code>input</code> buffer,
	 * starting at <code>inputOffset</code> inclusive, are processed, and the
	 * result is stored in a new buffer.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <code>input</code> where the input starts
	 * @param inputLen
	 *            the input length
	 * 
	 * @return the new buffer with the result
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return rc4Cipher.engineUpdate(input, inputOffset, inputLen);
	}

	/**
	 * Continues a multiple-part encryption or decryption operation, depending
	 * on how this cipher is initialized.
	 * 
	 * <p>
	 * The first <code>inputLen</code> bytes in the <code>input</code> buffer,
	 * starting at <code>inputOffset</code> inclusive, are processed, and the
	 * result is stored in the <code>output</code> buffer, starting at
	 * <code>outputOffset</code> inclusive.
	 * 
	 * <p>
	 * If the <code>output</code> buffer is too small to hold the result, a
	 * <code>ShortBufferException</code> is thrown.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <code>input</code> where the input starts
	 * @param inputLen
	 *            the input length
	 * @param output
	 *            the buffer for the result
	 * @param outputOffset
	 *            the offset in <code>output</code> where the result is stored
	 * 
	 * @return the number of bytes stored in <code>output</code>
	 * 
	 * @exception ShortBufferException
	 *                if the given output buffer is too small to hold the result
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return rc4Cipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a
	 * multiple-part operation. The data is encrypted or decrypted, depending on
	 * how this cipher was initialized.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <code>input</code> where the input starts
	 * @param inputLen
	 *            the input length
	 * 
	 * @return the new buffer with the result
	 * 
	 * @exception IllegalBlockSizeException
	 *                if this cipher is a block cipher, no padding has been
	 *                requested (only in encryption mode), and the total input
	 *                length of the data processed by this cipher is not a
	 *                multiple of block size
	 * @exception BadPaddingException
	 *                if this cipher is in decryption mode, and (un)padding has
	 *                been requested, but the decrypted data is not bounded by
	 *                the appropriate padding bytes
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return rc4Cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a
	 * multiple-part operation. The data is encrypted or decrypted, depending on
	 * how this cipher was initialized.
	 * 
	 * <p>
	 * The first <code>inputLen</code> bytes in the <code>input</code> buffer,
	 * starting at <code>inputOffset</code> inclusive, and any input bytes that
	 * may have been buffered during a previous <code>engineUpdate</code>
	 * operation, are processed, with padding (if requested) being applied. The
	 * result is stored in the <code>output</code> buffer, starting at
	 * <code>outputOffset</code> inclusive.
	 * 
	 * <p>
	 * If the <code>output</code> buffer is too small to hold the result, a
	 * <code>ShortBufferException</code> is thrown.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <code>input</code> where the input starts
	 * @param inputLen
	 *            the input length
	 * @param output
	 *            the buffer for the result
	 * @param outputOffset
	 *            the offset in <code>output</code> where the result is stored
	 * 
	 * @return the number of bytes stored in <code>output</code>
	 * 
	 * @exception IllegalBlockSizeException
	 *                if this cipher is a block cipher, no padding has been
	 *                requested (only in encryption mode), and the total input
	 *                length of the data processed by this cipher is not a
	 *                multiple of block size
	 * @exception ShortBufferException
	 *                if the given output buffer is too small to hold the result
	 * @exception BadPaddingException
	 *                if this cipher is in decryption mode, and (un)padding has
	 *                been requested, but the decrypted data is not bounded by
	 *                the appropriate padding bytes
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		return rc4Cipher.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	/**
	 * Returns the key size of the given key object (in bits).
	 * 
	 * @param key
	 *            the key object
	 * 
	 * @return the key size of the given key object (in bits)
	 * 
	 * @exception InvalidKeyException
	 *                if <code>key</code> is invalid.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// We always generate a 40-bit key.
		return 40;
	}

	/**
	 * Wrap a key.
	 * 
	 * @param key
	 *            the key to be wrapped.
	 * 
	 * @return the wrapped key.
	 * 
	 * @exception IllegalBlockSizeException
	 *                if this cipher is a block cipher, no padding has been
	 *                requested (only in encryption mode), and the total input
	 *                length of the data processed by this cipher is not a
	 *                multiple of block size
	 * @exception InvalidKeyException
	 *                if <code>key</code> is invalid.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] result = null;

		try {
			byte[] encodedKey = key.getEncoded();
			if (encodedKey == null || encodedKey.length == 0) {
				throw new InvalidKeyException(strings[0]);
			}
			result = engineDoFinal(encodedKey, 0, encodedKey.length);
		}

		catch (BadPaddingException badpx) {
			// ignored; null is returned
		}
		return result;
	}

	/**
	 * Unwrap a previously wrapped key.
	 * 
	 * @param wrappedKey
	 *            the key to be unwrapped.
	 * 
	 * @param wrappedKeyAlgorithm
	 *            the algorithm associated with the wrapped key.
	 * 
	 * @param wrappedKeyType
	 *            the type of the wrapped key.
	 * 
	 * @return the wrapped key.
	 * 
	 * @exception InvalidKeyException
	 *                if <code>key</code> is invalid.
	 * @exception NoSuchAlgorithmException
	 *                if a NoSuchAlgorithmException is thrown when trying to
	 *                extract the key from its encoded form.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		byte[] encodedKey = null;
		Key result = null;

		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}

		catch (BadPaddingException badpx) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException ibse) {
			throw new InvalidKeyException();
		}

		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			result = ConstructKeys
					.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
			break;

		case Cipher.PRIVATE_KEY:
			result = ConstructKeys.decodePrivateKey(encodedKey,
					wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			result = ConstructKeys
					.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
			break;

		}

		return result;
	}
}
