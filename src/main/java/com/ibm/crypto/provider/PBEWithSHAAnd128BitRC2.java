package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd128BitRC2 extends CipherSpi {

	protected byte[] salt;

	protected int iterationCount = 10;

	protected RC2 cipher;

	public PBEWithSHAAnd128BitRC2()
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (!IBMJCE.isAllowed(this.getClass()))
			throw new SecurityException(strings[7]);
		cipher = new RC2(strings[1], strings[4]);
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null || mode.equalsIgnoreCase(strings[1]))
			return;
		throw new NoSuchAlgorithmException(strings[0] + mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null || padding.equalsIgnoreCase(strings[4]))
			return;
		throw new NoSuchPaddingException(strings[5] + padding);
	}

	@Override
	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {

		AlgorithmParameters params = null;

		if (salt == null)
			return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
		try {
			params = AlgorithmParameters.getInstance(strings[9], strings[10]);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[11]);
		} catch (java.security.NoSuchProviderException e) {
			throw new RuntimeException(strings[11]);
		}

		try {
			params.init(pbeSpec);
		} catch (java.security.spec.InvalidParameterSpecException e) {
			throw new RuntimeException(strings[8]);
		}

		return params;
	}

	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
			throws InvalidKeyException {

		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[3]);

		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (java.security.InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
			java.security.SecureRandom random)
					throws InvalidKeyException, InvalidAlgorithmParameterException {

		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
				&& spec == null)
			throw new InvalidAlgorithmParameterException(strings[3]);

		try {
			if (key == null
					|| !key.getAlgorithm().toUpperCase().startsWith(strings[9]))
				throw new InvalidKeyException(strings[14]);

			// Grab parameters, or create if not provided
			if (spec == null) {
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if (spec instanceof PBEParameterSpec) {
					salt = ((PBEParameterSpec) spec).getSalt();
					iterationCount = ((PBEParameterSpec) spec).getIterationCount();
				} else
					throw new InvalidAlgorithmParameterException(
							strings[13]);
			}

			// Convert the password, keeping the low seven bits of each byte
			char[] password;
			{
				byte[] even = key.getEncoded();
				password = new char[even.length];

				for (int i = 0; i < password.length; ++i)
					password[i] = (char) (even[i] & 0x7f);
				java.util.Arrays.fill(even, (byte) 0);
				even = null;
			}

			String hash = strings[12];

			byte[] secretKey = null;
			// Create a RC2 key
			secretKey = PBEKeyDerivation.deriveKey((byte) 1, hash, password, salt,
					iterationCount, 16);
			RC2SecretKey rc2Key = new RC2SecretKey(secretKey);
			secretKey = null;

			byte[] iv = null;
			iv = PBEKeyDerivation.deriveKey((byte) 2, hash, password, salt,
					iterationCount, 8);
			java.util.Arrays.fill(password, ' ');
			password = null;

			// invoke RC2 engineInit with translated params
			RC2ParameterSpec rc2Spec = new RC2ParameterSpec(128, iv);
			iv = null;
			cipher.engineInit(opmode, rc2Key, rc2Spec, random);
			rc2Spec = null;
			rc2Key = null;
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e.toString());
		}
		return;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameters,
			java.security.SecureRandom random)
					throws InvalidKeyException, InvalidAlgorithmParameterException {

		AlgorithmParameterSpec spec = null;

		if (parameters != null) {
			try {
				spec = parameters.getParameterSpec(PBEParameterSpec.class);
			} catch (java.security.spec.InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[6]);
			}
		}

		engineInit(opmode, key, spec, random);
		return;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
					throws ShortBufferException, IllegalBlockSizeException,
					BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 128;
	}

	@Override
	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException {
		byte[] result = null;

		try {
			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[2]);
			result = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
		}

		return result;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Key result = null;

		byte[] encodedKey;

		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (javax.crypto.IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (type) {
		case Cipher.PUBLIC_KEY:
			result = ConstructKeys.decodePublicKey(encodedKey, algorithm);
			break;
		case Cipher.PRIVATE_KEY:
			result = ConstructKeys.decodePrivateKey(encodedKey, algorithm);
			break;
		case Cipher.SECRET_KEY:
			result = ConstructKeys.makeSecretKey(encodedKey, algorithm);
			break;
		}

		return result;
	}

	private static final String[] strings;
	static {
		// Each entry is XOR-decoded with a repeating five-character key
		String mask = "dP\u0003h\\";
		String[] decoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = decoded[n].toCharArray();
			for (int i = 0, len = chars.length; i < len; i++)
				chars[i] ^= mask.charAt(i % 5);
			decoded[n] = new String(chars).intern();
		}

		strings = decoded;
	}
}
