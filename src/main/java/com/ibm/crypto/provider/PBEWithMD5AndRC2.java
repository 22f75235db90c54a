package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

// PBEWithMD5AndRC2 is the class which provides the functionality for password
// based encryption using the RC2 algorithm.
// The key is derived as follows:
//  1.) The encoded password key and the 8 byte salt are concatenated.
//  2.) The digest is applied iterationCount times, each round hashing the
//      output of the previous one.
//  3.) The final digest is used as the RC2 key, and its second 8 bytes are
//      used as the initialization vector.

public final class PBEWithMD5AndRC2 extends CipherSpi {
	protected RC2 rc2Cipher = null;
	protected byte[] salt = null; // salt for PBE encryption
	protected int iterationCount = 10; // # of iterations for PBE encryption

	// The constructor instantiates an RC2 object which does the actual work.

	public PBEWithMD5AndRC2() throws NoSuchAlgorithmException,
		NoSuchPaddingException {

		// Make sure that this class was properly requested
		if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[4]);

		// Instantiate the RC2 object with the fixed mode and padding.
		rc2Cipher = new RC2(strings[2], strings[3]);
	}

	// Only the mode used by the underlying RC2 cipher is accepted. An
	// exception is thrown for any other mode.

	@Override
	protected void engineSetMode(String t) throws NoSuchAlgorithmException {
		if (t != null && !t.equalsIgnoreCase(strings[2]))
			throw new NoSuchAlgorithmException(strings[10] + t);
	}

	// Only the padding used by the underlying RC2 cipher is accepted. An
	// exception is thrown for any other padding.

	@Override
	protected void engineSetPadding(String t) throws NoSuchPaddingException {
		if (t != null && !t.equalsIgnoreCase(strings[3])) {
			throw new NoSuchPaddingException(strings[5] + t);
		}
	}

	// The following method returns the underlying blocksize for the RC2
	// algorithm.

	@Override
	protected int engineGetBlockSize() {
		return rc2Cipher.engineGetBlockSize();
	}

	// The following method returns the output size from a given input size,
	// as reported by the RC2 cipher.

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return rc2Cipher.engineGetOutputSize(inputLen);
	}

	// The following method returns the initialization vector for the RC2
	// algorithm.

	@Override
	protected byte[] engineGetIV() {
		return rc2Cipher.engineGetIV();
	}

	// This method returns a Parameters object which contains the algorithm
	// parameters (i.e., the salt and iteration count in this case).
	// It returns null until engineInit has set the salt.

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Make sure that engineInit was called
		if (salt == null)
			return null;

		// Create a PBEParameterSpec object using our salt
		PBEParameterSpec pSpec = new PBEParameterSpec(salt, iterationCount);

		// Create an AlgorithmParameters object
		AlgorithmParameters params = null;
		try {
			params = AlgorithmParameters.getInstance(strings[6], strings[9]);
		} catch (NoSuchAlgorithmException e) {

			// This should not happen
			throw new RuntimeException(strings[7]);
		} catch (NoSuchProviderException e) {

			// This should not happen
			throw new RuntimeException(strings[7]);
		}

		// Use the PBEParameterSpec to construct the AlgorithmParameters object.

		try {
			params.init(pSpec);
		} catch (InvalidParameterSpecException e) {

			// This should not happen
			throw new RuntimeException(strings[8]);
		}

		return params;
	}

	// The engineInit method sets up this cipher according to the passed mode.
	// The key argument is the key that is used to initiate the actual
	// encryption. The random argument is the source of randomness for
	// initializing this object (in this PBE context, it is used to
	// initialize the salt).

	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
		throws InvalidKeyException {

		// Decryption and unwrapping need the salt and iteration count,
		// which cannot be supplied through this method.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[1]);

		// Call the engineInit method with a null AlgorithmParameterSpec (this
		// method will perform the validation and create a random salt).
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// The engineInit method sets up this cipher according to the passed mode
	// (i.e., encryption or decryption). The key argument is the key that is
	// used to initiate the actual encryption or decryption. The salt
	// and iterationCount values are passed in through the algorithmSpec
	// argument (which contains a PBEParameterSpec object).
	// The random argument is used to create the salt when no algorithmSpec
	// is given, and is passed on to the RC2 cipher.

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmSpec, java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Decryption and unwrapping need the salt and iteration count from
		// the algorithmSpec.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && algorithmSpec == null)
			throw new InvalidAlgorithmParameterException(strings[1]);

		try {

			// Validate the key: it must be present and its algorithm name
			// must start with the expected prefix.

			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[6]))
				throw new InvalidKeyException(strings[13]);

			// If there is no algorithmSpec, create the salt using the random
			// number generator and keep the default iteration count. If we
			// have an algorithmSpec, it must be a PBEParameterSpec; retrieve
			// the salt and iterationCount from it and check the salt size.

			if (algorithmSpec == null) {
				salt = new byte[8];
				random.nextBytes(salt);
			} else if (!(algorithmSpec instanceof PBEParameterSpec))
				throw new InvalidAlgorithmParameterException(strings[12]);
			else {
				salt = ((PBEParameterSpec) algorithmSpec).getSalt();

				// Make sure that the salt passed is the correct size
				if (salt.length != 8)
					throw new InvalidAlgorithmParameterException(strings[11]);

				iterationCount = ((PBEParameterSpec) algorithmSpec).getIterationCount();
				if (iterationCount <= 0)
					throw new InvalidAlgorithmParameterException(strings[11]);
			}

			// Convert the key and salt to one byte array.

			byte[] keyAndSaltByteArray = key.getEncoded();

			// First allocate the byte array

			byte[] onePartyBarrelOfMonkeys = new byte[keyAndSaltByteArray.length + salt.length];

			// Copy the encoded key into the byte array

			System.arraycopy(keyAndSaltByteArray, 0, onePartyBarrelOfMonkeys, 0, keyAndSaltByteArray.length);

			// Free the password array
			Arrays.fill(keyAndSaltByteArray, (byte) 0);

			// Now append the salt
			System.arraycopy(salt, 0, onePartyBarrelOfMonkeys, keyAndSaltByteArray.length, salt.length);

			// Now create the message digest
			MessageDigest md5Cipher = MessageDigest.getInstance(strings[14], strings[9]);

			// Now hash the key and salt iterationCount times
			byte[] encryptedKey = onePartyBarrelOfMonkeys;
			for (int i = 0; i < iterationCount; i++) {
				md5Cipher.update(encryptedKey);
				encryptedKey = md5Cipher.digest();
			}

			// Done using this array

			Arrays.fill(onePartyBarrelOfMonkeys, (byte) 0);

			// Now perform RC2 initialization. The first 8 bytes of the digest
			// serve as the key, its second 8 bytes as the initialization vector.
			// First allocate the key

			RC2SecretKey rawKey = new RC2SecretKey(Arrays.copyOf(encryptedKey, 8));

			// Allocate the iv array
			IvParameterSpec initIV = new IvParameterSpec(encryptedKey, 8, 8);

			// Now do the actual initialization
			rc2Cipher.engineInit(opmode, rawKey, initIV, random);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {

			// This should not happen
			throw new RuntimeException(e.getMessage());
		}

	}

	// This method is similar to the previous method, except that the salt
	// and iteration count are passed in an AlgorithmParameters object.

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmSpec, java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Convert the AlgorithmParameters to a PBEParameterSpec, if any.
		PBEParameterSpec aSpec = null;
		if (algorithmSpec != null) {
			try {
				aSpec = algorithmSpec.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[0]);
			}
		}

		// Now initialize with the parameter spec

		engineInit(opmode, key, aSpec, random);
	}

	// The engineUpdate method updates the pending result of the encryption
	// or decryption operation (if any) with the given input and returns
	// the processed bytes.

	@Override
	protected byte[] engineUpdate(byte[] bytes, int iOfs, int iLen) {

		// All the work is done by the RC2 class (which does the actual
		// encryption)

		return rc2Cipher.engineUpdate(bytes, iOfs, iLen);
	}

	// The engineUpdate method processes the given input, writes the result
	// to the given output buffer and returns the number of bytes stored in
	// the output buffer.

	@Override
	protected int engineUpdate(byte[] ibytes, int iOfs, int iLen, byte obuffer[], int oOfs)
		throws ShortBufferException {

		// All the work is done by the RC2 class (which does the actual
		// encryption)

		return rc2Cipher.engineUpdate(ibytes, iOfs, iLen, obuffer, oOfs);
	}

	// The engineDoFinal method does the final encryption or decryption
	// and returns the encrypted or decrypted bytes.

	@Override
	protected byte[] engineDoFinal(byte[] bytes, int iOfs, int iLen) throws IllegalBlockSizeException, BadPaddingException {

		// All the work is done by the RC2 class (which does the actual
		// encryption).
		return rc2Cipher.engineDoFinal(bytes, iOfs, iLen);
	}

	// The engineDoFinal method does the final encryption or decryption
	// and writes the encrypted or decrypted bytes to the obuffer (which
	// is provided by the user) and returns the number of bytes written to
	// the buffer.

	@Override
	protected int engineDoFinal(byte[] ibuffer, int iOfs, int iLen, byte obuffer[], int oOfs) throws ShortBufferException,
		IllegalBlockSizeException, BadPaddingException {

		// All the work is done by the RC2 class (which does the actual
		// encryption).
		return rc2Cipher.engineDoFinal(ibuffer, iOfs, iLen, obuffer, oOfs);
	}

	// The engineGetKeySize method returns a fixed key size of 128 bits.
	// The key argument is ignored.

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 16 * 8;
	}

	// The engineWrap method is used to wrap (i.e., encrypt) a key.

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

		// Use the doFinal method to do the work

		byte[] pData = null;

		// Make sure that the key to be wrapped has an encoding

		try {

			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[15]);

			pData = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			// A padding failure leaves the result null
		}
		return pData;
	}

	// The engineUnwrap method is used to unwrap (i.e., decrypt) a key.
	// The decrypted key data is converted to a key object of the given
	// algorithm and type; an unknown type yields null.

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
		throws InvalidKeyException, NoSuchAlgorithmException {

		Key result = null;

		// Convert the exported key data to the proper key object
		// based on the algorithm and the key type.

		byte[] pData = null;
		try {
			pData = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (type) {
		case Cipher.SECRET_KEY:
			result = ConstructKeys.makeSecretKey(pData, algorithm);
			break;

		case Cipher.PRIVATE_KEY:
			result = ConstructKeys.decodePrivateKey(pData, algorithm);
			break;

		case Cipher.PUBLIC_KEY:
			result = ConstructKeys.decodePublicKey(pData, algorithm);
			break;
		}

		return result;
	}

	private static final String[] strings;

	// Decodes the message and name strings; each character is XORed with a
	// repeating five-value key.
	static {
		String[] strs = new String[16];
		String dat;
		char ra[];
		int dl;
		int j;
		for (int s = 0; s < strs.length; s++) {
			dat = "";
			ra = dat.toCharArray();
			dl = ra.length;
			for (j = 0; j < dl; j++)(ra[j])= (char)((ra[j])^ (((j % 5) == 0) ? 36 : (((j % 5) == 1) ? 20 : (((j % 5) == 2) ? 107 : ((j % 5) == 3) ? 21 : 30))));
			strs[s] = (new String(ra)).intern();
		}
		strings = strs;
	}
}
