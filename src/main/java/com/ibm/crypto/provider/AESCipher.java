/*
 * Provides a CipherSpi with a fixed 16-byte block whose block transform is the KeyLengthChecker
 * handed to each BlockMode object; the constructors and engineSetMode/engineSetPadding pick the
 * mode and padding, and engineInit keys the mode, with a caller or random IV outside ECB.
 * engineUpdate streams whole processing units through the mode and keeps the remainder in a shared
 * buffer, while bufferedCount, holdback and lastBlockLength tie engineUpdate, engineGetOutputSize
 * and engineDoFinal together. engineDoFinal pads or unpads, finishes through cryptBlocks, then
 * resets the counters and feedback state so the object can be reused. Wrap and unwrap run a final
 * operation on encoded keys, and all messages and names come from a table filled once by the
 * static initializer.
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

/**
 * This class represents the Advanced Encryption Standard (AES) cipher.
 */
public final class AESCipher extends CipherSpi implements AESVariant
{
	// Data Members

	private byte[] buffer = null;
	/**
	 * Processing unit in bytes: 16, or for a CFB/OFB mode name with a bit suffix, the feedback
	 * size in bytes; update rounds its work down to a multiple of this.
	 */
	private int blockSize = 0;
	/**
	 * Bytes waiting at the start of buffer; engineUpdate adds to it and engineDoFinal and
	 * engineInit reset it to 0.
	 */
	private int bufferedCount = 0;
	private int holdback = 0;			// Number of bytes held back from processing, apart from
										// unused buffer space needed. Needed for CTS.
	private int lastBlockLength = 16;	// Bytes still missing to complete the current 16-byte block
										// when the feedback size is not 16.
	private Padding padding = null;
	/**
	 * Current mode object; every mode other than ECB is cast to FeedbackCipher for its IV and
	 * reset.
	 */
	private BlockMode mode = null;
	/**
	 * Selects the branches in getIV, getParameters, init, doFinal and cryptBlocks; it must match
	 * the type stored in mode.
	 */
	private int modeId;
	/**
	 * Set by each engineInit: true for DECRYPT_MODE and UNWRAP_MODE, false otherwise.
	 */
	private boolean decrypting = false;
	/* Mode constants */
	private static final int MODE_ECB = 0;
	private static final int MODE_CBC = 1;
	private static final int MODE_CFB = 2;
	private static final int MODE_OFB = 3;
	private static final int MODE_CTR = 4;
	private static final int MODE_PCBC = 5;
	private static final int MODE_CTS = 6;
	/**
	 * One instance shared by the current mode; its check() runs after every mode.init call.
	 */
	private KeyLengthChecker keyLengthChecker;

	/**
	 * Table of 39 messages and names read by fixed index throughout the class, filled once in the
	 * static initializer.
	 */
	private static final String[] strings;

	static
	{
		// decoded is the table under construction; target, index, encoded and next form the state
		// of the loop below.
		String[] decoded = new String[39];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		// Each pass turns the current encoded text into one entry, then the switch on the previous
		// next value picks the slot and sets up the following pass.
		decode:
		while (true)
		{
			int current = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			// Each char is XORed with a mask chosen by its position modulo 5, so the same five
			// masks repeat across the text.
			for (int x = 0; x < length; x++)
			{
				int mask;
				switch (x % 5)
				{
					case 0: mask = 0x33; break;
					case 1: mask = 0x7C; break;
					case 2: mask = 0x3B; break;
					case 3: mask = 0x2A; break;
					default: mask = 0x39; break;
				}
				chars[x] = (char)(chars[x] ^ mask);
			}
			// Interned so equal entries share one instance; lookups below still compare with
			// equals.
			String value = new String(chars).intern();
			// next starts at -1, so the default branch fills slot 0 first; each case k then fills
			// slot k+1 and moves to k+1, and case 37 fills slot 38, publishes the array and leaves
			// the loop, so every slot is written once.
			switch (current)
			{
				case 0: target[index] = value;
						target = decoded;
						index = 2;
						encoded = "";
						next = 1;
						break;
				case 1: target[index] = value;
						target = decoded;
						index = 3;
						encoded = "";
						next = 2;
						break;
				case 2: target[index] = value;
						target = decoded;
						index = 4;
						encoded = "";
						next = 3;
						break;
				case 3: target[index] = value;
						target = decoded;
						index = 5;
						encoded = "";
						next = 4;
						break;
				case 4: target[index] = value;
						target = decoded;
						index = 6;
						encoded = "";
						next = 5;
						break;
				case 5: target[index] = value;
						target = decoded;
						index = 7;
						encoded = "";
						next = 6;
						break;
				case 6: target[index] = value;
						target = decoded;
						index = 8;
						encoded = "";
						next = 7;
						break;
				case 7: target[index] = value;
						target = decoded;
						index = 9;
						encoded = "";
						next = 8;
						break;
				case 8: target[index] = value;
						target = decoded;
						index = 10;
						encoded = "";
						next = 9;
						break;
				case 9: target[index] = value;
						target = decoded;
						index = 11;
						encoded = "";
						next = 10;
						break;
				case 10: target[index] = value;
						target = decoded;
						index = 12;
						encoded = "";
						next = 11;
						break;
				case 11: target[index] = value;
						target = decoded;
						index = 13;
						encoded = "";
						next = 12;
						break;
				case 12: target[index] = value;
						target = decoded;
						index = 14;
						encoded = "";
						next = 13;
						break;
				case 13: target[index] = value;
						target = decoded;
						index = 15;
						encoded = "";
						next = 14;
						break;
				case 14: target[index] = value;
						target = decoded;
						index = 16;
						encoded = "";
						next = 15;
						break;
				case 15: target[index] = value;
						target = decoded;
						index = 17;
						encoded = "";
						next = 16;
						break;
				case 16: target[index] = value;
						target = decoded;
						index = 18;
						encoded = "";
						next = 17;
						break;
				case 17: target[index] = value;
						target = decoded;
						index = 19;
						encoded = "";
						next = 18;
						break;
				case 18: target[index] = value;
						target = decoded;
						index = 20;
						encoded = "";
						next = 19;
						break;
				case 19: target[index] = value;
						target = decoded;
						index = 21;
						encoded = "";
						next = 20;
						break;
				case 20: target[index] = value;
						target = decoded;
						index = 22;
						encoded = "";
						next = 21;
						break;
				case 21: target[index] = value;
						target = decoded;
						index = 23;
						encoded = "";
						next = 22;
						break;
				case 22: target[index] = value;
						target = decoded;
						index = 24;
						encoded = "";
						next = 23;
						break;
				case 23: target[index] = value;
						target = decoded;
						index = 25;
						encoded = "";
						next = 24;
						break;
				case 24: target[index] = value;
						target = decoded;
						index = 26;
						encoded = "";
						next = 25;
						break;
				case 25: target[index] = value;
						target = decoded;
						index = 27;
						encoded = "";
						next = 26;
						break;
				case 26: target[index] = value;
						target = decoded;
						index = 28;
						encoded = "";
						next = 27;
						break;
				case 27: target[index] = value;
						target = decoded;
						index = 29;
						encoded = "";
						next = 28;
						break;
				case 28: target[index] = value;
						target = decoded;
						index = 30;
						encoded = "";
						next = 29;
						break;
				case 29: target[index] = value;
						target = decoded;
						index = 31;
						encoded = "";
						next = 30;
						break;
				case 30: target[index] = value;
						target = decoded;
						index = 32;
						encoded = "";
						next = 31;
						break;
				case 31: target[index] = value;
						target = decoded;
						index = 33;
						encoded = "";
						next = 32;
						break;
				case 32: target[index] = value;
						target = decoded;
						index = 34;
						encoded = "";
						next = 33;
						break;
				case 33: target[index] = value;
						target = decoded;
						index = 35;
						encoded = "";
						next = 34;
						break;
				case 34: target[index] = value;
						target = decoded;
						index = 36;
						encoded = "";
						next = 35;
						break;
				case 35: target[index] = value;
						target = decoded;
						index = 37;
						encoded = "";
						next = 36;
						break;
				case 36: target[index] = value;
						target = decoded;
						index = 38;
						encoded = "";
						next = 37;
						break;
				case 37: target[index] = value;
						strings = decoded;
						break decode;
				default: target[index] = value;
						target = decoded;
						index = 1;
						encoded = "";
						next = 0;
						break;
			}
		}
	}


	/**
	 * Constructor. Defaults to ECB mode with PkcsPadding.
	 */
	public AESCipher()
	{
		// Construction fails with a SecurityException when IBMJCE.isAllowed rejects this class.
		if (!IBMJCE.isAllowed(getClass()))
		{
			throw new SecurityException(strings[25]);
		}
		try
		{
			createKeyLengthChecker();
			blockSize = 16;
			// Sized to hold the leftover of an update: under one unit of spare bytes plus either
			// the 17 CTS holdback bytes or the one block kept back when decrypting with padding.
			buffer = new byte[32];
			modeId = MODE_ECB;
			EcbMode m = new EcbMode();
			m.setCipher(keyLengthChecker);
			mode = m;
			// PkcsPadding with a 16-byte block is the default padding together with ECB.
			padding = new PkcsPadding(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			// ignored
		}
	}

	public AESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (!IBMJCE.isAllowed(getClass()))
		{
			throw new SecurityException(strings[25]);
		}
		createKeyLengthChecker();
		blockSize = 16;
		buffer = new byte[32];

		// A name matching strings[19] ignoring case sets ECB directly; any other name goes through
		// engineSetMode, which may throw.
		if (mode.equalsIgnoreCase(strings[19]))
		{
			modeId = MODE_ECB;
			EcbMode m = new EcbMode();
			m.setCipher(keyLengthChecker);
			this.mode = m;
		}
		else
			engineSetMode(mode);
		// A name matching strings[24] installs PkcsPadding; any other goes through
		// engineSetPadding.
		if (padding.equalsIgnoreCase(strings[24]))
		{
			this.padding = new PkcsPadding(16);
		}
		else
			engineSetPadding(padding);
	}

	private void createKeyLengthChecker()
	{
		keyLengthChecker = new KeyLengthChecker();
	}

	/**
	 * Set the mode. For the feedback modes the number of feedback bits may be appended to the
	 * mode name; it must be a multiple of 8 and at most 128.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if (mode == null)
			throw new NoSuchAlgorithmException(strings[18]);

		// Locale.ENGLISH keeps the case mapping independent of the default locale, so names with
		// an i still match.
		String upperMode = mode.toUpperCase(Locale.ENGLISH);
		// This name leaves the current mode object untouched rather than building a new ECB one.
		if (upperMode.equals(strings[19]))
			return;

		if (upperMode.equals(strings[21]))
		{
			modeId = MODE_CBC;
			CbcMode m = new CbcMode();
			m.setCipher(keyLengthChecker);
			this.mode = m;
		}
		else if (upperMode.equals(strings[20]))
		{
			modeId = MODE_CTS;
			this.mode = new CtsModeEngine(keyLengthChecker);
			// Holding back 17 bytes keeps at least one full block plus one byte buffered until
			// engineDoFinal, where the final blocks are handled; CTS runs without padding.
			holdback = 17;
			padding = null;
		}
		else if (upperMode.startsWith(strings[17]))
		{
			modeId = MODE_CFB;
			// The suffix after the mode prefix sets the feedback size, so blockSize shrinks below
			// 16 and lastBlockLength tracking applies in update and doFinal.
			this.blockSize = parseModeBits(mode, strings[17].length(), 16);
			CfbMode m = new CfbMode(blockSize);
			m.setCipher(keyLengthChecker);
			this.mode = m;
		}
		else if (upperMode.startsWith(strings[22]))
		{
			modeId = MODE_OFB;
			this.blockSize = parseModeBits(mode, strings[22].length(), 16);
			OfbMode m = new OfbMode(blockSize);
			m.setCipher(keyLengthChecker);
			this.mode = m;
		}
		else if (upperMode.equals(strings[23]))
		{
			modeId = MODE_CTR;
			CtrMode m = new CtrMode();
			m.setCipher(keyLengthChecker);
			this.mode = m;
		}
		else if (upperMode.equals(strings[16]))
		{
			modeId = MODE_PCBC;
			// PCBC receives the checker through its constructor rather than setCipher.
			this.mode = new PcbcMode(keyLengthChecker);
		}
		else
		{
			// Unknown names are rejected with the given name embedded in the message.
			throw new NoSuchAlgorithmException(strings[14]+mode+strings[15]);
		}
	}

	/**
	 * Parses a bit count after offset and returns it in bytes, or maxSize when no suffix is
	 * present; for example a suffix of 64 gives 8 bytes.
	 */
	private static int parseModeBits(String mode, int offset, int maxSize) throws NoSuchAlgorithmException
	{
		int size = maxSize;
		if (mode.length() > offset)
		{
			int bits;
			try
			{
				bits = Integer.valueOf(mode.substring(offset)).intValue();
				size = bits >> 3; // convert to bytes
			}
			catch (NumberFormatException e)
			{
				throw new NoSuchAlgorithmException(strings[0]+mode+strings[2]);
			}
			// A count that is not a multiple of 8, such as 12, or larger than maxSize bytes, such
			// as 256 giving 32, is rejected.
			if (bits % 8 != 0 || size > maxSize)
				throw new NoSuchAlgorithmException(strings[1]+mode);
		}
		return size;
	}

	/**
	 * Sets the padding. The default padding is rejected for the PCBC and CTS modes;
	 * otherwise it leaves the current padding unchanged.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (padding == null)
			throw new NoSuchPaddingException(strings[29]);
		else if (padding.equalsIgnoreCase(strings[27]))
		{
			// This name removes padding, so final output equals input length and non-feedback
			// modes need whole blocks.
			this.padding = null;
		}
		else if (padding.equalsIgnoreCase(strings[28]))
		{
			// RandomBytesPadding is installed for this name without any check on the current mode.
			this.padding = new RandomBytesPadding(16);
		}
		else if (padding.equalsIgnoreCase(strings[24]))
		{
			// For PCBC or CTS this name clears padding and throws, naming the mode in the message.
			if (mode != null && (modeId == MODE_PCBC || modeId == MODE_CTS))
			{
				this.padding = null;
				throw new NoSuchPaddingException((modeId == MODE_PCBC ?
												strings[16] : strings[20]) +
												strings[31]);
			}
			return;
		}
		else
			throw new NoSuchPaddingException(strings[30]+padding+strings[2]);

	}

	/**
	 * Get the block size for the cipher.
	 */
	@Override
	protected int engineGetBlockSize()
	{
		 return 16;
	}

	/**
	 * Get the output size for the cipher, given an input length to update.
	 * Without padding, or when decrypting, this is the buffered count plus the input length.
	 * When encrypting with padding, room for the padding is added.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		// total is the count of bytes that the next call would have available, buffered plus new.
		int total =  inputLen + bufferedCount;

		if (padding == null)
			return total;

		if (decrypting)
			return total;

		// With a 16-byte unit the padding object decides how many bytes to add to total.
		if (blockSize == 16)
			return total + padding.padLength(total);
		else
		{
			// With a smaller unit, output is extended to the next 16-byte boundary: for
			// lastBlockLength 16, total 10 gives 16 and total 20 gives 20 + 16 - 4 = 32.
			if (total < lastBlockLength)
				return lastBlockLength;
			return total + 16 - (total - lastBlockLength) % 16;
		}
	}

	/**
	 * Get the initialization vector, or null in ECB mode.
	 */
	@Override
	protected byte[] engineGetIV()
	{
		// ECB has no IV; other modes report the IV held by their FeedbackCipher.
		return modeId == MODE_ECB ? null : ((FeedbackCipher)mode).getIV();
	}

	/**
	 * Get the AlgorithmParameters holding the IV, or null in ECB mode or when there is no IV.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (modeId == MODE_ECB)
			return null;

		byte[] iv = engineGetIV();
		if (iv == null)
			return null;

		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		AlgorithmParameters params;

		try
		{
			// Algorithm and provider names come from the table; a missing algorithm or provider
			// becomes a RuntimeException.
			params = AlgorithmParameters.getInstance(strings[5], strings[4]);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new RuntimeException(strings[6]);
		}
		catch (NoSuchProviderException nspe)
		{
			throw new RuntimeException(strings[6]);
		}
		try
		{
			// An IV rejected by the parameters object is also turned into a RuntimeException.
			params.init(paramSpec);
			return params;
		}
		catch (InvalidParameterSpecException ipse)
		{
			throw new RuntimeException(strings[3]);
		}
   	}

	/**
	 * Initialize this cipher. In ECB mode no IV is used; otherwise a random IV is created.
	 * Decrypting without parameters is only possible in ECB mode.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom csprng) throws InvalidKeyException
	{
		if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE)
			this.decrypting = false;
		else
		{
			// Without parameters the IV for decryption is unknown, so only ECB can decrypt here.
			if (modeId != MODE_ECB)
				throw new InvalidKeyException(strings[12]);
			this.decrypting = true;
		}
		if (key == null)
			throw new InvalidKeyException(strings[11]);
		// Resetting the counters drops any bytes buffered by a previous, unfinished operation.
		this.bufferedCount = 0;
		lastBlockLength = 16;

		if (modeId == MODE_ECB)
		{
			// ECB takes the key alone; the checker validates after the mode has been keyed.
			mode.init(key);
			keyLengthChecker.check();
			return;
		}

		// Outside ECB a fresh 16-byte IV is drawn, from a new SecureRandom when none is given;
		// callers read it back through engineGetIV.
		byte[] nonce = new byte[16];
		if (csprng == null)
			csprng = new SecureRandom();
		csprng.nextBytes(nonce);
		IvParameterSpec ivps = new IvParameterSpec(nonce);
		try
		{
			mode.init(key, ivps);
			keyLengthChecker.check();

		}
		catch (InvalidAlgorithmParameterException e)
		{/* ignored */	}
	}

	/**
	 * Initialize this cipher with an optional IV parameter spec. Without a spec, a random IV is
	 * created if a csprng is given; decrypting without a spec is only possible in ECB mode.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom csprng)
	   								 		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE)
			this.decrypting = false;
		else
		{
			// Decrypting without a spec is allowed only in ECB, which needs no IV.
			if (modeId != MODE_ECB && paramSpec == null)
				throw new InvalidAlgorithmParameterException(strings[12]);
			this.decrypting = true;
		}
		if (key == null)
			throw new InvalidKeyException(strings[11]);
		this.bufferedCount = 0;
		this.lastBlockLength = 16;

		if (modeId == MODE_ECB)
		{
			mode.init(key);
			keyLengthChecker.check();
			return;
		}

		if (paramSpec != null)
		{
			// Only IvParameterSpec is accepted as the parameter spec for feedback modes.
			if (!(paramSpec instanceof IvParameterSpec))
				throw new InvalidAlgorithmParameterException(strings[26]);
			mode.init(key, (IvParameterSpec) paramSpec);
			keyLengthChecker.check();
		}
		else
		{
			if (csprng == null)
			{
				// With neither spec nor random source, the mode is keyed without an IV and picks
				// its own starting state.
				mode.init(key);
				keyLengthChecker.check();
			}
			else {
				byte[] nonce = new byte[16];
				csprng.nextBytes(nonce);
				IvParameterSpec ivps = new IvParameterSpec(nonce);
				mode.init(key, ivps);
				keyLengthChecker.check();
			}
		}
	}

	/**
	 * Initialize cipher using algorithm parameter object.
	 *
	 * Here, we get the IV parameter spec from the algorithm parameters. If none,
	 * we pass in null.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom csprng)
											throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec paramSpec = null;
		if (params != null)
		{
			try
			{
				// The parameters must yield an IvParameterSpec; failure is reported as an invalid
				// parameter.
				paramSpec = params.getParameterSpec(IvParameterSpec.class);
			}
			catch (InvalidParameterSpecException ipse)
			{
				throw new InvalidAlgorithmParameterException(strings[26]);
 			}
		}
		// A null params object passes a null spec on, which follows the no-spec rules of the
		// method above.
		engineInit(opmode, key, paramSpec, csprng);
	}

	/**
	 * Update the cipher and return the processed bytes, trimmed to the processed length.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		byte[] out = null;
		try
		{
			// engineGetOutputSize may reserve room for padding that update never writes, so the
			// result is trimmed to outLen.
			byte[] buffer = new byte[engineGetOutputSize(inputLen)];
			int outLen = engineUpdate(input, inputOffset, inputLen, buffer, 0);
			if (outLen == buffer.length)
				out = buffer;
			else
			{
				out = new byte[outLen];
				System.arraycopy(buffer, 0, out, 0, outLen);
			}
		}
		catch (ShortBufferException sbe)
		{
			// ignored
		}
		return out;
	}

	/**
	 * Process as many whole blocks as possible from the buffered bytes and the input, keeping
	 * back the holdback bytes and, when decrypting with padding, one more block. The rest is
	 * buffered for the next call.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] out, int outputOffset)
										 			throws ShortBufferException
	{
		// Work available is buffered plus new bytes minus the holdback; for example CTS with 5
		// buffered and 30 new gives 35 - 17 = 18, rounded down to 16.
		int processCount = bufferedCount + inputLen - holdback;
		if (padding != null && decrypting)
			processCount -= 16; // hold back one block for final decrypting/unpadding
		if (processCount > 0)
			processCount -= processCount % blockSize;
		else
			processCount = 0;

		if (out == null || out.length - outputOffset < processCount)
			throw new ShortBufferException(strings[33]+processCount+strings[32]);

		// Bytes taken from input after the buffered ones; with 5 buffered and processCount 32 this
		// is 27.
		int inputUsed = processCount - bufferedCount;
		int bufferLength = bufferedCount;

		// A negative value means fewer bytes are processed than are buffered, so only the head of
		// the buffer is used.
		if (inputUsed < 0)	// all processed bytes come from the buffer
			{ inputUsed = 0; bufferLength = processCount; }

		if (processCount != 0)
		{
			// Buffered and input bytes are joined in temp so the mode sees one contiguous run.
			byte[] temp = new byte[processCount];
			if (this.bufferedCount != 0)
				System.arraycopy(buffer, 0, temp, 0, bufferLength);
			if (inputUsed > 0)
				System.arraycopy(input, inputOffset, temp, bufferLength, inputUsed);

			try
			{
				if (decrypting)
					mode.decrypt(temp, 0, processCount, out, outputOffset);
				else
					mode.encrypt(temp, 0, processCount, out, outputOffset);
			}
			catch (IllegalBlockSizeException e)
			{	/* ignored */		}
			// With a feedback unit below 16, lastBlockLength tracks the bytes missing to the next
			// 16-byte boundary: from 16, processing 8 leaves 8, and then processing 24 gives 16 -
			// (24 - 8) % 16 = 16.
			if (blockSize != 16)
			{
				if (processCount < lastBlockLength)
					lastBlockLength -= processCount;
				else
					lastBlockLength = 16 - (processCount - lastBlockLength) % 16;
			}
			inputLen -= inputUsed;
			inputOffset += inputUsed;
			outputOffset += processCount;
			// Unused buffered bytes are moved to the front so buffer always starts with the oldest
			// pending byte.
			bufferedCount -= bufferLength;
			if (bufferedCount > 0)
				System.arraycopy(buffer, bufferLength, buffer, 0, bufferedCount);

		}
	   	// Whatever input was not processed is appended behind the remaining buffered bytes.
	   	if (inputLen > 0)
			System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);

		bufferedCount += inputLen;

		return processCount < 0 ? 0 : processCount;
	}

	/**
	 * Finalize encryption/decryption and return the result, trimmed to the produced length.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
								throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] out = null;
		try
		{
			// As in the array form of engineUpdate, the buffer may be larger than the result and
			// is trimmed.
			byte[] buffer = new byte[engineGetOutputSize(inputLen)];
			int outLen = engineDoFinal(input, inputOffset, inputLen, buffer, 0);
			if (outLen < buffer.length)
			{
				out = new byte[outLen];
				if (outLen != 0)
					System.arraycopy(buffer, 0, out, 0, outLen);
			}
			else
				out = buffer;
		}
		catch (ShortBufferException sbe)
		{
			// ignored
		}
		return out;
	}

	/**
	 * Finalize encryption/decryption.
	 * Either encrypt plus final padded block, or decrypt with possible unpadding.
	 *
	 * Input is added to the bytes buffered so far for processing.
	 * When decrypting with padding, the data is decrypted into a temporary buffer,
	 * unpadded and then copied to the output.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// padresult is every byte the final call has: buffered plus new input.
		int  padresult = bufferedCount + inputLen;
		int outputCount = padresult;
		int padOutputCount = 0;

		if (blockSize != 16)
		{
			// Same boundary tracking as engineUpdate; the missing count becomes padOutputCount,
			// for example lastBlockLength 16 and 20 bytes give 16 - 4 = 12.
			if (padresult < lastBlockLength)
				lastBlockLength -= padresult;
			else
				lastBlockLength = 16 - (padresult - lastBlockLength) % 16;
			padOutputCount = lastBlockLength;
		}
		else
		{
			if (padding != null)
				padOutputCount = padding.padLength(padresult);
		}

		// Decrypting with padding requires the data to end on a 16-byte boundary, which
		// lastBlockLength 16 signals.
		if (lastBlockLength > 0 && lastBlockLength != 16
	      						&& padding != null && decrypting)
		{
			throw new IllegalBlockSizeException(strings[38]);
		}

		if (!decrypting && padding != null)
			outputCount += padOutputCount; // non-incremental padding; must be last operation
		// When decrypting with padding, the space check waits until after unpadding, since the
		// result can be shorter than padresult.
		if (output == null || (output.length - outputOffset < outputCount && (!decrypting || padding == null)))
			throw new ShortBufferException(strings[36]+(output.length - outputOffset)+strings[35]+ outputCount+strings[34]);

		byte[] padOutput = null;
		int cryptedCount;

		if (padding != null && !decrypting)
		{
			// Data and padding are merged into one array so the whole padded run is encrypted in
			// one final call.
			byte[] mergeBuffer = new byte[outputCount];
			if (bufferedCount != 0)
				System.arraycopy(buffer, 0, mergeBuffer, 0, bufferedCount);
			if (inputLen != 0)
				System.arraycopy(input, inputOffset, mergeBuffer, bufferedCount, inputLen);
			padding.padWithLen(mergeBuffer, padresult, padOutputCount);
			cryptedCount = cryptBlocks(mergeBuffer, 0, output, outputOffset, outputCount);
		}
		else
		{
			byte[] localOutput = output;
			int localOutputOffset = outputOffset;
			if (padding != null)
			{
				// Decrypted bytes with padding go to a temporary array first, because their final
				// length is known only after unpad.
				padOutput = new byte[padresult];
				localOutput = padOutput;
				localOutputOffset = 0;
			}
			// With nothing buffered the input is passed straight through without copying.
			if (bufferedCount == 0)
				cryptedCount = cryptBlocks(input, inputOffset, localOutput, localOutputOffset, inputLen);
			else
			{
				byte[] mergeBuffer = new byte[padresult];
				System.arraycopy(buffer, 0, mergeBuffer, 0, bufferedCount);
				if (inputLen != 0)
					System.arraycopy(input, inputOffset, mergeBuffer, bufferedCount, inputLen);
				cryptedCount = cryptBlocks(mergeBuffer, 0, localOutput, localOutputOffset, padresult);
			}
		}

        if (decrypting && padding != null)
		{
			// unpad returns the plaintext length, or a negative value when the padding bytes are
			// invalid.
			if ((cryptedCount = padding.unpad(padOutput, 0, cryptedCount)) < 0)
			{
				throw new BadPaddingException(strings[37]);
			}
			if (output.length - outputOffset < cryptedCount)
			{
				throw new ShortBufferException(strings[36]+(output.length - outputOffset)+strings[35]+cryptedCount+strings[34]);
			}
			// Only the unpadded bytes are copied into the caller's array.
			for (int i = 0; i < cryptedCount; ++i) // copy back decrypted output
				output[outputOffset+i] = padOutput[i];
		}

		// Final operation - back in clean state.
		this.bufferedCount = 0;
		// Counters and feedback state are reset so the next operation starts fresh with the same
		// key.
		this.lastBlockLength = 16;
		if (modeId != MODE_ECB)
		{
			((FeedbackCipher)mode).reset();
		}
		return cryptedCount;
	}

	/**
	 * Runs the final encrypt or decrypt over inputCount bytes and returns inputCount; null input
	 * or zero count does nothing and returns 0.
	 */
	private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputCount)
										throws IllegalBlockSizeException
	{
		if (input == null || inputCount == 0)
			return 0;

		// Only ECB and CBC are left by this test, and they need whole units; the other modes
		// accept any length.
		if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_PCBC && modeId != MODE_CTS)
		{
			if (inputCount % blockSize != 0)
			{
				if (padding != null)
					throw new IllegalBlockSizeException(strings[9]+blockSize+strings[10]);
				else
					throw new IllegalBlockSizeException(strings[8]+blockSize+strings[10]);
			}
		}
		if (decrypting)
			mode.decryptFinal(input, inputOffset, inputCount, output, outputOffset);
		else
			mode.encryptFinal(input, inputOffset, inputCount, output, outputOffset);

		return inputCount;
	}


	/**
	 * Wrap key.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// The encoded key is encrypted with one final operation, so any buffered bytes from
		// earlier updates are included.
		byte[] b = null;
		try
		{
			byte[] encodedKey = key.getEncoded();
			// Keys without an encoding, or with an empty one, cannot be wrapped.
			if (encodedKey == null || encodedKey.length == 0)
				throw new InvalidKeyException(strings[7]);
			b = engineDoFinal(encodedKey, 0, encodedKey.length);
		}
		catch (BadPaddingException bpe)
		{
			// ignored
		}
		return b;
	}

	/**
	 * Unwrap key.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
								throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key key = null;
		byte[] encodedKey;
		try
		{
			// Padding and block-size failures while decrypting are reported as
			// InvalidKeyException.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch (BadPaddingException e)
		{
			throw new InvalidKeyException();
		}
		catch (IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		// The decrypted bytes are rebuilt by key type; an unrecognised type returns null.
		switch (wrappedKeyType)
		{
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY:
				key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
				break;
			default:
				break;
		}

		return key;
	}

	/**
	 * Overridden method from CipherSpi
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// The key size in bits is the encoded length times 8, for example 32 bytes give 256, after
		// KeyLengthChecker accepts the length.
		byte[] aesKey = key.getEncoded();

		if (!KeyLengthChecker.isValidLength(aesKey.length))
			throw new InvalidKeyException(strings[13]+aesKey.length+strings[10]);
		return aesKey.length * 8;
	}
}
