/*
 * Implements a JCE cipher service over an 8-byte block cipher. A mode object (ECB, CBC, CFB, OFB,
 * CTR or one of two wrap engines) is chosen by name together with an optional padding. engineInit
 * picks the direction, resets buffering and keys the mode object. engineUpdate passes whole units
 * through the mode and keeps leftover bytes in a small shared buffer, whose state (buffer,
 * bufferedLength, blockRemaining) carries across calls. engineDoFinal adds the leftover, pads or
 * unpads, resets that state and the mode's feedback, and serves wrap and unwrap too.
 */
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class BlowfishCipher extends CipherSpi implements CipherMode {
	/**
	 * Holds input bytes not yet passed to the mode, always starting at index 0; the constructors
	 * allocate 16 bytes.
	 */
	private byte buffer[] = null;

	/**
	 * Unit that engineUpdate rounds down to: 8, or the CFB/OFB segment size in bytes from
	 * parseModeBits.
	 */
	private int blockSize = 0;

	private int bufferedLength = 0;

	/**
	 * Count of pending bytes engineUpdate always holds back; 0 unless the key-wrap mode sets it to
	 * 9.
	 */
	private int bufferOffset = 0;

	/**
	 * Only used when blockSize is not 8: the bytes still needed to reach the next 8-byte boundary
	 * of the stream so far; init and doFinal reset it to 8.
	 */
	private int blockRemaining = 8;

	/**
	 * Null means no padding is added or stripped.
	 */
	private Padding padding = null;

	private BlockMode cipherMode = null;

	/**
	 * One of the MODE_ constants; ECB is the only mode without an IV, and the code branches on
	 * that.
	 */
	private int modeId;

	/**
	 * Set by engineInit; selects the mode's decrypt methods and enables unpadding.
	 */
	private boolean decrypting = false;

	private static final int MODE_ECB = 0;

	private static final int MODE_CBC = 1;

	private static final int MODE_CFB = 2;

	private static final int MODE_OFB = 3;

	private static final int MODE_CTR = 4;

	private static final int MODE_PADFREE_WRAP = 5;

	private static final int MODE_KEY_WRAP = 6;

	/**
	 * Default setup is ECB with PkcsPadding; the isAllowed gate throws SecurityException before
	 * any state is built.
	 */
	public BlowfishCipher() {
		if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[25]);

		try {
			// Must run before any mode object is built, because setCipher hands each mode this
			// blockCipher.
			createBlockCipher();
			blockSize = 8;
			buffer = new byte[16];
			modeId = MODE_ECB;
			EcbMode ecbCipher = new EcbMode();
			ecbCipher.setCipher(blockCipher);
			cipherMode = ecbCipher;
			padding = new PkcsPadding();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Builds ECB directly for the name matched by strings[9] and sends other names through
	 * engineSetMode; padding is handled the same way with strings[27].
	 */
	public BlowfishCipher(String mode, String padding)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[25]);

		createBlockCipher();
		blockSize = 8;
		buffer = new byte[16];
		// engineSetMode returns without change for this name, and cipherMode is still null here,
		// so ECB has to be built explicitly.
		if (mode.equalsIgnoreCase(strings[9])) {
			modeId = MODE_ECB;
			EcbMode ecbCipher = new EcbMode();
			ecbCipher.setCipher(blockCipher);
			cipherMode = ecbCipher;
		} else
			engineSetMode(mode);

		// engineSetPadding never assigns an object for this name, so PkcsPadding is created here.
		if (padding.equalsIgnoreCase(strings[27]))
			this.padding = new PkcsPadding();
		else
			engineSetPadding(padding);
	}

	/**
	 * Creates the raw block cipher that every mode object wraps.
	 */
	private void createBlockCipher() {
		blockCipher = new BlowfishBlockCipher();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			throw new NoSuchAlgorithmException(strings[4]);
		// Locale.ENGLISH keeps case folding independent of the default locale (for example,
		// Turkish dotted and dotless i).
		String upperMode = mode.toUpperCase(Locale.ENGLISH);
		// Leaves the current mode in place, which is ECB after the default constructor.
		if (upperMode.equals(strings[9]))
			return;
		if (upperMode.equals(strings[6])) {
			modeId = MODE_CBC;
			CbcMode cbcMode = new CbcMode();
			cbcMode.setCipher(blockCipher);
			cipherMode = cbcMode;
			return;
		}
		if (upperMode.equals(strings[8])) {
			modeId = MODE_KEY_WRAP;
			cipherMode = new CtsModeEngine(blockCipher);
			bufferOffset = 9;
			padding = null;
			return;
		}
		// A prefix match lets a bit-count suffix follow; parseModeBits turns it into the segment
		// size in bytes.
		if (upperMode.startsWith(strings[13])) {
			modeId = MODE_CFB;
			blockSize = parseModeBits(mode, strings[13].length(), 8);
			CfbMode cfbMode = new CfbMode(blockSize);
			cfbMode.setCipher(blockCipher);
			cipherMode = cfbMode;
			return;
		}
		if (upperMode.startsWith(strings[5])) {
			modeId = MODE_OFB;
			blockSize = parseModeBits(mode, strings[5].length(), 8);
			OfbMode ofbMode = new OfbMode(blockSize);
			ofbMode.setCipher(blockCipher);
			cipherMode = ofbMode;
			return;
		}
		if (upperMode.equals(strings[11])) {
			modeId = MODE_CTR;
			CtrMode ctrMode = new CtrMode();
			ctrMode.setCipher(blockCipher);
			cipherMode = ctrMode;
			return;
		}
		if (upperMode.equals(strings[10])) {
			modeId = MODE_PADFREE_WRAP;
			CtsModeEngine ctsEngine = new CtsModeEngine();
			ctsEngine.setCipher(blockCipher);
			cipherMode = ctsEngine;
			return;
		} else {
			throw new NoSuchAlgorithmException(strings[12] + mode + strings[7]);
		}
	}

	/**
	 * Parses the decimal suffix after prefixLen as a bit count. It must be a multiple of 8 and no
	 * more than defaultVal bytes: a suffix of 16 gives 2, 12 fails the modulo test, and 72 gives
	 * 9, which is over 8 and throws. With no suffix it returns defaultVal.
	 */
	private static int parseModeBits(String mode, int prefixLen, int defaultVal)
			throws NoSuchAlgorithmException {
		if (mode.length() > prefixLen) {
			int bits;
			try {
				bits = Integer.valueOf(mode.substring(prefixLen));
			} catch (NumberFormatException e) {
				throw new NoSuchAlgorithmException(strings[34] + mode
						+ strings[30]);
			}
			int newVal = bits >> 3;
			if (bits % 8 != 0 || newVal > defaultVal)
				throw new NoSuchAlgorithmException(strings[35] + mode);
			return newVal;
		} else {
			return defaultVal;
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding == null)
			throw new NoSuchPaddingException(strings[31]);
		if (padding.equalsIgnoreCase(strings[28]))
			this.padding = null;
		else if (padding.equalsIgnoreCase(strings[29]))
			this.padding = new RandomBytesPadding(8);
		else if (padding.equalsIgnoreCase(strings[27])) {
			if (cipherMode != null) {
				if (modeId == MODE_PADFREE_WRAP || modeId == MODE_KEY_WRAP) {
					// Padding is cleared before the throw, so the cipher is left unpadded.
					this.padding = null;
					throw new NoSuchPaddingException((modeId == MODE_PADFREE_WRAP ? strings[10]
							: strings[8])
							+ strings[32]);
				}
			}
		} else
			throw new NoSuchPaddingException(strings[33] + padding
					+ strings[30]);
	}

	@Override
	protected int engineGetBlockSize() {
		// Stays 8 even when blockSize holds a smaller CFB/OFB segment.
		return 8;
	}

	@Override
	protected int engineGetOutputSize(int len) {
		len += bufferedLength;
		if (padding == null)
			return len;
		if (decrypting) {
			return len;
		} else {
			if (blockSize != 8) {
				if (len < blockRemaining)
					return blockRemaining;
				else
					return len + 8 - (len - blockRemaining) % 8;
			} else {
				return len + padding.padLength(len);
			}
		}
	}

	@Override
	protected byte[] engineGetIV() {
		if (modeId == MODE_ECB)
			return null;
		else
			return ((FeedbackCipher) cipherMode).getIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (modeId == MODE_ECB)
			return null;
		byte iv[] = engineGetIV();
		if (iv == null)
			return null;
		IvParameterSpec param = new IvParameterSpec(iv);
		AlgorithmParameters params = null;
		try {
			params = AlgorithmParameters.getInstance(strings[2], strings[1]);
		} catch (NoSuchAlgorithmException e1) {
			throw new RuntimeException(strings[3]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[3]);
		}
		try {
			params.init(param);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[0]);
		}
		return params;
	}

	@Override
	protected void engineInit(int opMode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB)
				throw new InvalidKeyException(strings[18]);
			decrypting = true;
		} else
			decrypting = false;
		if (key == null)
			throw new InvalidKeyException(strings[19]);
		// Discards leftovers from any earlier operation.
		bufferedLength = 0;
		blockRemaining = 8;
		if (modeId == MODE_ECB) {
			cipherMode.init(key);
		} else {
			if (modeId == MODE_PADFREE_WRAP)
				decrypting = false;
			byte tmpIV[] = new byte[8];
			if (random == null)
				random = new SecureRandom();
			random.nextBytes(tmpIV);
			IvParameterSpec param = new IvParameterSpec(tmpIV);
			try {
				cipherMode.init(key, param);
			} catch (InvalidAlgorithmParameterException e) {
			}
		}
	}

	@Override
	protected void engineInit(int opMode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB && params == null)
				throw new InvalidAlgorithmParameterException(strings[18]);
			decrypting = true;
		} else
			decrypting = false;
		if (key == null)
			throw new InvalidKeyException(strings[19]);
		bufferedLength = 0;
		blockRemaining = 8;
		if (modeId == MODE_ECB) {
			cipherMode.init(key);
		} else {
			// This mode always runs the mode's encrypt methods and skips unpadding, even in
			// DECRYPT_MODE.
			if (modeId == MODE_PADFREE_WRAP)
				decrypting = false;
			if (params != null) {
				if (!(params instanceof IvParameterSpec))
					throw new InvalidAlgorithmParameterException(strings[17]);
				cipherMode.init(key, (IvParameterSpec) params);
			} else if (random == null) {
				cipherMode.init(key);
			} else {
				byte tmpIV[] = new byte[8];
				random.nextBytes(tmpIV);
				IvParameterSpec param = new IvParameterSpec(tmpIV);
				cipherMode.init(key, param);
			}
		}
	}

	@Override
	protected void engineInit(int opMode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec paramSpec = null;
		if (params != null)
			try {
				paramSpec = (params.getParameterSpec(IvParameterSpec.class));
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[17]);
			}
		engineInit(opMode, key, paramSpec, random);
	}

	@Override
	protected byte[] engineUpdate(byte input[], int offset, int length) {
		byte output[] = null;
		try {
			int maxLen = engineGetOutputSize(length);
			byte buf[] = new byte[maxLen];
			int bytesWritten = engineUpdate(input, offset, length, buf, 0);
			if (bytesWritten == buf.length)
				output = buf;
			else {
				output = new byte[bytesWritten];
				System.arraycopy(buf, 0, output, 0, bytesWritten);
			}
		} catch (ShortBufferException ex) {
		}
		return output;
	}

	@Override
	protected int engineUpdate(byte input[], int inOffset, int inLen,
			byte output[], int outOffset) throws ShortBufferException {
		int toProcess = (this.bufferedLength + inLen) - this.bufferOffset;
		// When decrypting with padding, the last block is held back for doFinal
		if (padding != null && decrypting)
			toProcess -= 8;
		if (toProcess > 0)
			toProcess -= toProcess % blockSize;
		else
			toProcess = 0;
		// Checked before any state changes, so a ShortBufferException leaves the buffer intact.
		if (output == null
				|| ((output.length - outOffset) < toProcess)) {
			throw new ShortBufferException(strings[37] + toProcess
					+ strings[36]);
		}
		if (toProcess != 0) {
			byte toDo[] = new byte[toProcess];
			// Negative when the buffer alone exceeds toProcess. For example, decrypting padded
			// data with 12 buffered and inLen 4 gives toProcess 8, so 8 come from the buffer and
			// none from input.
			int partialLen = toProcess - bufferedLength;
			int fromBuffer = bufferedLength;
			if (partialLen < 0) {
				fromBuffer = toProcess;
				partialLen = 0;
			}
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, toDo, 0, fromBuffer);
			if (partialLen > 0)
				System.arraycopy(input, inOffset, toDo, fromBuffer, partialLen);
			try {
				if (decrypting)
					cipherMode.decrypt(toDo, 0, toProcess, output, outOffset);
				else
					cipherMode.encrypt(toDo, 0, toProcess, output, outOffset);
			} catch (IllegalBlockSizeException e) {
			}
			// Example with blockSize 1: blockRemaining 8 and toProcess 3 gives 5; then toProcess 7
			// gives 8 - (7 - 5) % 8 = 6, matching 10 bytes processed.
			if (blockSize != 8) {
				if (toProcess < blockRemaining)
					blockRemaining -= toProcess;
				else
					blockRemaining = 8 - (toProcess - blockRemaining) % 8;
			}
			inLen -= partialLen;
			inOffset += partialLen;
			outOffset += toProcess;
			// Shifts unused buffered bytes to the front so the next append lands right after them.
			bufferedLength -= fromBuffer;
			if (bufferedLength > 0)
				System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedLength);
		}
		// Remaining input is appended behind any kept buffered bytes.
		if (inLen > 0)
			System.arraycopy(input, inOffset, buffer, bufferedLength, inLen);
		bufferedLength += inLen;
		return toProcess < 0 ? 0 : toProcess;
	}

	@Override
	protected byte[] engineDoFinal(byte input[], int inOffset, int inLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte output[] = null;
		try {
			byte toDo[] = new byte[engineGetOutputSize(inLen)];
			int numBytes = engineDoFinal(input, inOffset, inLen, toDo, 0);
			if (numBytes < toDo.length) {
				output = new byte[numBytes];
				if (numBytes != 0)
					System.arraycopy(toDo, 0, output, 0, numBytes);
			} else {
				output = toDo;
			}
		} catch (ShortBufferException e) {
		}
		return output;
	}

	@Override
	protected int engineDoFinal(byte inBytes[], int inOffset, int inLen,
			byte outBytes[], int outOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {
		int bytesProcessed, totalLength = inLen + bufferedLength;
		int outputLength = totalLength;
		int bufSize = 0;
		// With blockSize 1, blockRemaining 8 and totalLength 3, blockRemaining becomes 5 and
		// bufSize is 5, giving 8 bytes of padded output.
		if (blockSize != 8) {
			if (totalLength < blockRemaining)
				blockRemaining -= totalLength;
			else
				blockRemaining = 8 - (totalLength - blockRemaining) % 8;
			bufSize = blockRemaining;
		} else if (padding != null)
			bufSize = padding.padLength(totalLength);
		// Padded decryption must end on an 8-byte boundary of the segment stream.
		if (blockRemaining > 0 && blockRemaining != 8 && padding != null
				&& decrypting)
			throw new IllegalBlockSizeException(strings[24]);
		if (!decrypting && padding != null)
			outputLength += bufSize;
		// The room check is skipped for padded decryption because the final length is known only
		// after unpad; it is repeated at the copy below.
		if (outBytes == null
				|| (outBytes.length - outOffset) < outputLength
				&& !(decrypting && padding != null)) {
			throw new ShortBufferException(strings[22]
					+ (outBytes.length - outOffset) + strings[20]
					+ outputLength + strings[23]);
		}
		byte toDo[] = null;
		if (padding != null && !decrypting) {
			byte buf[] = new byte[outputLength];
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, buf, 0, bufferedLength);
			if (inLen != 0)
				System.arraycopy(inBytes, inOffset, buf, bufferedLength, inLen);
			// Fills bufSize pad bytes starting right after the data.
			padding.padWithLen(buf, totalLength, bufSize);
			bytesProcessed = processBlocks(buf, 0, outBytes, outOffset,
					outputLength);
		} else {
			byte output[] = outBytes;
			int outOff = outOffset;
			if (padding != null) {
				// Decrypts into a temporary array so padding is stripped before anything reaches
				// outBytes.
				toDo = new byte[totalLength];
				output = toDo;
				outOff = 0;
			}
			if (bufferedLength == 0)
				bytesProcessed = processBlocks(inBytes, inOffset, output,
						outOff, inLen);
			else {
				byte buf[] = new byte[totalLength];
				System.arraycopy(buffer, 0, buf, 0, bufferedLength);
				if (inLen != 0)
					System.arraycopy(inBytes, inOffset, buf, bufferedLength,
							inLen);
				bytesProcessed = processBlocks(buf, 0, output, outOff,
						bufferedLength + inLen);
			}
		}
		if (decrypting && padding != null) {
			byte toBeUnpadded[] = toDo;
			// unpad returns the plaintext length, or a negative value for bad padding.
			if ((bytesProcessed = padding.unpad(toBeUnpadded, 0,
					bytesProcessed)) < 0)
				throw new BadPaddingException(strings[21]);
			if (outBytes.length - outOffset < bytesProcessed) {
				throw new ShortBufferException(strings[22]
						+ (outBytes.length - outOffset) + strings[20]
						+ bytesProcessed + strings[23]);
			}
			for (int i = 0; i < bytesProcessed; i++)
				outBytes[outOffset + i] = toBeUnpadded[i];
		}
		bufferedLength = 0;
		blockRemaining = 8;
		// Resets the feedback mode's state, as set at init, for the next message.
		if (modeId != MODE_ECB)
			((FeedbackCipher) cipherMode).reset();
		return bytesProcessed;
	}

	/**
	 * Rejects a length that is not a multiple of blockSize for ECB and CBC, with a message that
	 * depends on whether padding is set. It then runs the mode's final method and reports
	 * totalLength as the count; null input or zero length returns 0 without touching the mode.
	 */
	private int processBlocks(byte inBytes[], int inOffset, byte outBytes[],
			int outOffset, int totalLength) throws IllegalBlockSizeException {
		if (inBytes == null || totalLength == 0)
			return 0;
		if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR
				&& modeId != MODE_PADFREE_WRAP && modeId != MODE_KEY_WRAP
				&& totalLength % blockSize != 0) {
			if (padding != null)
				throw new IllegalBlockSizeException(strings[16]
						+ blockSize + strings[14]);
			else
				throw new IllegalBlockSizeException(strings[15]
						+ blockSize + strings[14]);
		}
		if (decrypting)
			cipherMode.decryptFinal(inBytes, inOffset, totalLength, outBytes,
					outOffset);
		else
			cipherMode.encryptFinal(inBytes, inOffset, totalLength, outBytes,
					outOffset);
		return totalLength;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Counts bits from the encoded length; 16 bytes gives 128.
		return (key.getEncoded()).length * 8;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte wrapped[] = null;
		try {
			byte encoded[] = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[26]);
			wrapped = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
		}
		return wrapped;
	}

	@Override
	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		byte encoded[] = null;
		try {
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException be) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException ibe) {
			throw new InvalidKeyException();
		}
		Key output = null;
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			output = ConstructKeys.decodePublicKey(encoded,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			output = ConstructKeys.decodePrivateKey(encoded,
					wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			output = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
			break;
		}
		return output;
	}

	/**
	 * Raw block cipher shared by every mode object; createBlockCipher sets it in both
	 * constructors.
	 */
	private BlockMode blockCipher;

	/**
	 * Message and name table indexed throughout; the static initializer fills it.
	 */
	private static final String strings[];

	// Strings are stored XOR-masked with a repeating five-value key
	static {
		String encoded[] = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String tmp[] = new String[encoded.length];
		// k restarts at 0 for each entry, so the mask cycle lines up with the start of every
		// string; applying the same XOR again restores each character.
		for (int index = 0; index < encoded.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
				case 0:
					key = 0x79;
					break;
				case 1:
					key = 0x3f;
					break;
				case 2:
					key = 0x6f;
					break;
				case 3:
					key = 0x59;
					break;
				default:
					key = 11;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			// Interning makes each entry the canonical String instance.
			tmp[index] = (new String(chars)).intern();
		}
		strings = tmp;
	}
}
