/*
 * Implements an ElGamal block cipher service on top of Diffie-Hellman key objects: engineInit
 * picks encryption with a DHPublicKey or decryption with a DHPrivateKey, and sets the block size
 * to the byte length of the modulus. Input flows through engineUpdate and engineDoFinal into a
 * shared buffer, which processBlocks drains one block at a time and processFinal empties. An
 * encrypted stream starts with one ephemeral value of blockSize bytes. Each data block, before
 * encryption, holds a 0x00 0x02 header, random non-zero padding, a 0x00 separator and data.
 * engineDoFinal clears the key state, so engineInit must run again before the next message.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public final class ELGamalCipher extends CipherSpi {
    /**
     * In encryption mode, the value generated once per message and written ahead of the first
     * encrypted block; in decryption mode, the first blockSize bytes of the ciphertext, handed to
     * the decryptor. Null means it has not been produced or read yet for the current message.
     */
    private byte ephemeralValue[];
    private int opmode;
    private ElGamalEncryptor encryptor;
    private ElGamalDecryptor decryptor;
    /**
     * Input not yet turned into output; carried between update calls and emptied by processFinal.
     */
    private byte buffer[] = new byte[0];
    /**
     * Byte length of the key's modulus; zero until init succeeds and again after doFinal.
     */
    private int blockSize = 0;
    private static Debug debug;
    private static String debugClassName;
    /**
     * Set to zero here and again by the one padding name engineSetPadding accepts.
     */
    private int padding = 0;
    /**
     * The caller's generator from engineInit; when null, processBlocks or processFinal look one up
     * with SecureRandom.getInstance before any padding is drawn.
     */
    private SecureRandom random = null;
    /**
     * Each trace call below runs only when this flag is set and a Debug instance exists.
     */
    private boolean traceEnabled = false;
    // Messages and names, decoded when the class is loaded
    private static final String strings[] = {
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")) };

    static {
	// The loop makes two passes: the first, with state -1, falls to the default branch to obtain
	// the Debug instance and switches state to 0; the second stores the class name used by every
	// trace call and breaks out.
	String encoded = "";
	byte state = -1;

	do {
	    String decoded = unscramble(toScrambledChars(encoded));

	    switch (state) {
	    case 0:
		debugClassName = decoded;
		break;

	    default:
		debug = Debug.getInstance(decoded);
		encoded = "";
		state = 0;
		continue;
	    }
	    break;
	} while (true);
    }

    /**
     * Algorithm parameters are not supported: this variant traces its arguments when enabled and
     * then throws a RuntimeException instead of initializing.
     */
    protected void engineInit(int i, Key key,
	    AlgorithmParameters params, SecureRandom secureRandom)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	if (debug != null && traceEnabled) {
	    Object args[] = { i, key, params, secureRandom };
	    debug.entry(16384L, debugClassName, strings[6], args);
	    debug.text(16384L, debugClassName, strings[6], strings[9]);
	    debug.exit(16384L, debugClassName, strings[6]);
	}
	throw new RuntimeException(strings[9]);
    }

    /**
     * Parameter specs are refused the same way, with a RuntimeException, leaving the cipher's
     * state unchanged.
     */
    protected void engineInit(int i, Key key,
	    AlgorithmParameterSpec spec, SecureRandom secureRandom) {
	if (debug != null && traceEnabled) {
	    Object args[] = { i, key, spec, secureRandom };
	    debug.entry(16384L, debugClassName, strings[6], args);
	    debug.text(16384L, debugClassName, strings[6], strings[21]);
	    debug.exit(16384L, debugClassName, strings[6]);
	}
	throw new RuntimeException(strings[21]);
    }

    /**
     * The only working initializer. A null key is rejected before any state changes, while a key
     * of the wrong type is checked after the reset, so that failure leaves the cipher
     * uninitialized.
     */
    protected void engineInit(int i, Key key, SecureRandom secureRandom)
	    throws InvalidKeyException {
	if (debug != null && traceEnabled) {
	    Object args[] = { i, key, secureRandom };
	    debug.entry(16384L, debugClassName, strings[6], args);
	}
	if (key == null) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[6], strings[8]);
		debug.exit(16384L, debugClassName, strings[6]);
	    }
	    throw new InvalidKeyException(strings[8]);
	}
	// Clear everything from a previous message so that a stale encryptor, decryptor or ephemeral
	// value cannot carry over into the new one.
	ephemeralValue = null;
	encryptor = null;
	decryptor = null;
	buffer = new byte[0];
	blockSize = 0;
	opmode = i;
	random = secureRandom;
	if (opmode == Cipher.ENCRYPT_MODE) {
	    if (!(key instanceof DHPublicKey)) {
		if (debug != null && traceEnabled) {
		    debug.text(16384L, debugClassName, strings[6], strings[4]);
		    debug.exit(16384L, debugClassName, strings[6]);
		}
		throw new InvalidKeyException(strings[4]);
	    }
	    DHPublicKey publicKey = (DHPublicKey) key;
	    BigInteger modulus = publicKey.getParams().getP();
	    // The block size is the length of the modulus encoding, so every per-block length below
	    // scales with it.
	    blockSize = ByteArrays.toBytes(modulus).length;

	    // Accepted sizes are 128 to 512 bytes in steps of 8: for example 256 passes, 260 fails the
	    // multiple-of-8 test and 120 is too small.
	    if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
		throw new InvalidKeyException(strings[3] + blockSize
			+ strings[5]);
	    }
	    // The encryptor receives the public value y, the modulus p, the generator g, the block
	    // size and the caller's random, which may still be null at this point.
	    encryptor = new ElGamalEncryptor(publicKey.getY(), modulus,
		    publicKey.getParams().getG(), blockSize, random);
	} else {
	    // Every mode other than ENCRYPT_MODE is handled as decryption and needs a DHPrivateKey,
	    // whose exponent x is passed to the decryptor.
	    if (!(key instanceof DHPrivateKey)) {
		if (debug != null && traceEnabled) {
		    debug.text(16384L, debugClassName, strings[6], strings[7]);
		    debug.exit(16384L, debugClassName, strings[6]);
		}
		throw new InvalidKeyException(strings[7]);
	    }
	    DHPrivateKey privateKey = (DHPrivateKey) key;
	    BigInteger modulus = privateKey.getParams().getP();
	    blockSize = ByteArrays.toBytes(modulus).length;

	    if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
		throw new InvalidKeyException(strings[3] + blockSize
			+ strings[5]);
	    }
	    decryptor = new ElGamalDecryptor(privateKey.getX(), modulus);
	}
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[6]);
	}
    }

    /**
     * No parameters are produced; callers receive null.
     */
    protected AlgorithmParameters engineGetParameters() {
	if (debug != null && traceEnabled) {
	    debug.entry(16384L, debugClassName, strings[26]);
	    debug.exit(16384L, debugClassName, strings[26], null);
	}
	return null;
    }

    /**
     * There is no IV; asking for one throws a RuntimeException.
     */
    protected byte[] engineGetIV() {
	if (debug != null && traceEnabled) {
	    debug.entry(16384L, debugClassName, strings[19]);
	    debug.text(16384L, debugClassName, strings[19], strings[20]);
	    debug.exit(16384L, debugClassName, strings[19]);
	}
	throw new RuntimeException(strings[20]);
    }

    /**
     * The estimate counts blockSize bytes for the ephemeral value, plus blockSize bytes for each
     * started chunk of blockSize - 10 data bytes, including input still held in buffer.
     */
    protected int engineGetOutputSize(int i) {
	if (debug != null && traceEnabled) {
	    Object args[] = { i };
	    debug.entry(16384L, debugClassName, strings[22], args);
	}

	if (encryptor == null && decryptor == null) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[22], strings[0]);
		debug.exit(16384L, debugClassName, strings[22]);
	    }
	    throw new IllegalStateException(strings[0]);
	}

	// Example with blockSize 128, which gives chunks of 118 bytes: 300 new bytes and an empty
	// buffer give 2*128 + (300/118)*128 = 256 + 256 = 512.
	if (i + buffer.length > blockSize - 10) {
	    int j = blockSize * 2
		    + ((i + buffer.length) / (blockSize - 10)) * blockSize;
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[22], j);
	    }
	    return j;
	}

	// Pending data that fits in one chunk is counted as the ephemeral value plus one final block,
	// for example 256 for blockSize 128.
	int k = blockSize * 2;
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[22], k);
	}
	return k;
    }

    /**
     * Zero before the first init and after doFinal.
     */
    protected int engineGetBlockSize() {
	if (debug != null && traceEnabled) {
	    debug.entry(16384L, debugClassName, strings[2]);
	    debug.exit(16384L, debugClassName, strings[2], blockSize);
	}
	return blockSize;
    }

    /**
     * Accepts exactly one padding name, compared ignoring case, which sets padding to zero; any
     * other name raises NoSuchPaddingException carrying that name.
     */
    protected void engineSetPadding(String s) throws NoSuchPaddingException {
	if (debug != null && traceEnabled) {
	    Object args[] = { s };
	    debug.entry(16384L, debugClassName, strings[31], args);
	    debug.exit(16384L, debugClassName, strings[31], s);
	}
	if (s.equalsIgnoreCase(strings[33])) {
	    padding = 0;
	    return;
	}
	NoSuchPaddingException exception = new NoSuchPaddingException(
		strings[32] + s + strings[28]);
	if (debug != null && traceEnabled) {
	    debug.text(16384L, debugClassName, strings[31], strings[32] + s
		    + strings[28]);
	    debug.exception(16384L, debugClassName, strings[31],
		    exception);
	    debug.exit(16384L, debugClassName, strings[31]);
	}
	throw exception;
    }

    protected void engineSetMode(String s) throws NoSuchAlgorithmException {
	if (debug != null && traceEnabled) {
	    Object args[] = { s };
	    debug.entry(16384L, debugClassName, strings[30], args);
	}
	// Null, an empty string, a single space or the one named mode are accepted and change nothing;
	// any other name raises NoSuchAlgorithmException.
	if (s != null && (s.equals(" ") || s.equals("")
		|| s.equals(strings[29]))) {
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[30]);
	    }
	    return;
	}
	if (s != null) {
	    NoSuchAlgorithmException exception = new NoSuchAlgorithmException(
		    strings[27] + s + strings[28]);
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[30], strings[27]
			+ s + strings[28]);
		debug.exception(16384L, debugClassName, strings[30],
			exception);
		debug.exit(16384L, debugClassName, strings[30]);
	    }
	    throw exception;
	} else {
	    return;
	}
    }

    /**
     * Writes into output starting at offset k and returns the number of bytes written, which is
     * zero while data is only being buffered.
     */
    protected int engineUpdate(byte input[], int i, int j, byte output[], int k)
	    throws ShortBufferException {
	if (debug != null && traceEnabled) {
	    Object args[] = { input, i, j, output, k };

	    debug.entry(16384L, debugClassName, strings[15], args);
	}

	byte result[] = engineUpdate(input, i, j);
	if (result == null || result.length == 0) {
	    return 0;
	}
	// The room from k to the end of output must hold the whole result; otherwise
	// ShortBufferException reports both sizes.
	if (result.length > output.length - k) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[15], strings[16]
			+ (output.length - k) + strings[18] + result.length);
		debug.exit(16384L, debugClassName, strings[15]);
	    }
	    throw new ShortBufferException(strings[16]
		    + (output.length - k) + strings[18] + result.length
		    + strings[17]);
	}
	System.arraycopy(result, 0, output, k, result.length);
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[15], result.length);
	}
	return result.length;
    }

    /**
     * Takes j bytes of input starting at offset i and runs them through processBlocks; anything
     * short of a full block stays in buffer for later calls.
     */
    protected byte[] engineUpdate(byte input[], int i, int j) {
	if (debug != null && traceEnabled) {
	    Object args[] = { input, i, j };

	    debug.entry(16384L, debugClassName, strings[15], args);
	}
	// Before a successful engineInit, and again after doFinal, neither helper exists and the call
	// is refused with IllegalStateException.
	if (encryptor == null && decryptor == null) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[15], strings[0]);
		debug.exit(16384L, debugClassName, strings[15]);
	    }
	    throw new IllegalStateException(strings[0]);
	}
	byte result[] = processBlocks(ByteArrays.slice(input, i, j));
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[15]);
	}
	return result;
    }

    /**
     * Same contract as the copying update: the whole final result must fit in output after offset
     * k.
     */
    protected int engineDoFinal(byte input[], int i, int j, byte output[],
	    int k) throws IllegalBlockSizeException, ShortBufferException,
	    BadPaddingException {
	if (debug != null && traceEnabled) {
	    Object args[] = { input, i, j, output, k };

	    debug.entry(16384L, debugClassName, strings[1], args);
	}
	byte result[] = engineDoFinal(input, i, j);
	if (result.length > output.length - k) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[1], strings[16]
			+ (output.length - k) + strings[18] + result.length);
		debug.exit(16384L, debugClassName, strings[1]);
	    }

	    throw new ShortBufferException(strings[16]
		    + (output.length - k) + strings[18] + result.length
		    + strings[17]);
	}
	System.arraycopy(result, 0, output, k, result.length);
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[1], result.length);
	}
	return result.length;
    }

    /**
     * Finishes the message: processes any last input, flushes the buffer through processFinal,
     * then resets the key state so that further calls fail until engineInit runs again.
     */
    protected byte[] engineDoFinal(byte input[], int i, int j)
	    throws IllegalBlockSizeException, BadPaddingException {
	if (debug != null && traceEnabled) {
	    Object args[] = { input, i, j };

	    debug.entry(16384L, debugClassName, strings[1], args);
	}

	if (encryptor == null && decryptor == null) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[1], strings[0]);
		debug.exit(16384L, debugClassName, strings[1]);
	    }
	    throw new IllegalStateException(strings[0]);
	}
	// The input first passes through engineUpdate so that full blocks come ahead of the final
	// block; the two outputs are joined in that order.
	if (input != null) {
	    byte updated[] = engineUpdate(input, i, j);
	    byte last[] = processFinal();
	    // Reset only after processFinal has read buffer, blockSize and the ephemeral value; opmode
	    // and random keep their values.
	    ephemeralValue = null;
	    encryptor = null;
	    decryptor = null;
	    buffer = new byte[0];
	    blockSize = 0;
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[1]);
	    }
	    return ByteArrays.concat(updated, last);
	}
	// A null input skips the update step and only flushes what is already buffered.
	byte result[] = processFinal();
	ephemeralValue = null;
	encryptor = null;
	decryptor = null;
	buffer = new byte[0];
	blockSize = 0;
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[1]);
	}
	return result;
    }

    /**
     * Appends new data to buffer and emits every block it can while holding back the last part for
     * processFinal; returns the output for this call only, which may be empty.
     */
    private byte[] processBlocks(byte data[]) {
	if (debug != null && traceEnabled) {
	    Object args[] = { data };

	    debug.entry(16384L, debugClassName, strings[14], args);
	}
	byte encrypted[] = new byte[0];
	byte decrypted[] = new byte[0];
	byte scratch[] = new byte[0];
	byte randomByte[] = { 0 };
	try {
	    // A missing generator is looked up here; if the lookup fails, the exception is only
	    // traced.
	    if (random == null) {
		random = SecureRandom.getInstance(strings[11], strings[12]);
	    }
	} catch (Exception ex) {
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[14]);
		debug.exception(16384L, debugClassName, strings[14], ex);
	    }
	}
	buffer = ByteArrays.concat(buffer, data);
	if (opmode == Cipher.ENCRYPT_MODE) {
	    // The ephemeral value is produced only on the first call of a message, so it sits at the
	    // very front of the ciphertext.
	    if (ephemeralValue == null) {
		ephemeralValue = encryptor.calculateA();

		// Retry until the ephemeral value has exactly the block length
		for (int i = 0; ephemeralValue.length != blockSize; i++) {
		    if (debug != null && traceEnabled) {
			debug.text(16384L, debugClassName, strings[14], strings[13]
				+ "" + i);
		    }
		    ephemeralValue = encryptor.calculateA();
		}

		encrypted = ByteArrays.concat(encrypted, ephemeralValue);
	    }
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[14], strings[10]);
	    }
	    // The strict > keeps up to blockSize - 10 bytes in buffer for processFinal. With blockSize
	    // 128, a 236-byte buffer yields one block carrying 118 bytes and leaves the other 118 for
	    // the final block.
	    for (; buffer.length > blockSize - 10;) {
		// Block layout: 0x00, 0x02, non-zero random bytes, 0x00, data
		byte block[] = new byte[blockSize];
		int pos = 0;
		block[pos++] = 0;
		block[pos++] = 2;

		// Positions 2 to 8 get seven random bytes; a drawn zero is redrawn so it cannot be
		// mistaken for the separator at position 9.
		for (; pos < 9;) {
		    do {
			random.nextBytes(randomByte);
		    } while (randomByte[0] == 0);
		    block[pos++] = randomByte[0];
		}

		block[pos++] = 0;
		// Positions 10 to blockSize - 1 take exactly blockSize - 10 bytes from the front of
		// buffer, and the loop condition guarantees that many exist.
		int src = 0;
		for (; pos < blockSize;) {
		    block[pos++] = buffer[src++];
		}

		byte encryptedBlock[] = encryptor.encrypt(block);
		encrypted = ByteArrays.concat(encrypted, encryptedBlock);
		// Drop the bytes just consumed so the next pass starts at unused data.
		buffer = ByteArrays.slice(buffer, src, buffer.length
			- src);
	    }

	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[14]);
	    }
	    return encrypted;
	}
	// Decryption also holds data back: a buffer of exactly blockSize bytes stays for processFinal,
	// so the last block is always finished there.
	for (; buffer.length > blockSize;) {
	    if (ephemeralValue == null) {
		// The first block of the ciphertext is the ephemeral value
		ephemeralValue = ByteArrays.slice(buffer, 0, blockSize);
		// The decryptor needs this value before any data block is decrypted, so it is set before
		// the buffer advances.
		decryptor.setA(ephemeralValue);
		buffer = ByteArrays.slice(buffer, blockSize, buffer.length
			- blockSize);
	    } else {
		byte block[] = ByteArrays.slice(buffer, 0, blockSize);
		block = decryptor.decrypt(block);
		// Skip the padding up to and including its 0x00 terminator
		int j = 2;
		// The search starts past the two-byte header; with the separator at index 9, j ends at 10
		// and the block yields blockSize - 10 bytes.
		for (; j < blockSize && block[j] != 0;) {
		    j++;
		}

		j++;
		decrypted = ByteArrays.concat(decrypted, ByteArrays.slice(block, j,
			blockSize - j));
		buffer = ByteArrays.slice(buffer, blockSize, buffer.length
			- blockSize);
	    }
	}

	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[14]);
	}
	return decrypted;
    }

    /**
     * Turns whatever is left in buffer into the last output of a message and empties buffer;
     * blockSize, the ephemeral value and the helpers are still in place when it runs.
     */
    private byte[] processFinal() throws IllegalBlockSizeException {
	if (debug != null && traceEnabled) {
	    debug.entry(16384L, debugClassName, strings[25]);
	}

	try {
	    if (random == null) {
		random = SecureRandom.getInstance(strings[11],
			strings[12]);
	    }
	} catch (Exception ex) {
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[25]);
		debug.exception(16384L, debugClassName, strings[25], ex);
	    }
	}

	// With nothing produced or buffered for this message there is nothing to finish, so the result
	// is empty.
	if (ephemeralValue == null && buffer.length == 0) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[25], strings[23]);
		debug.exit(16384L, debugClassName, strings[25]);
	    }
	    return new byte[0];
	}
	byte randomByte[] = { 0 };
	byte block[] = new byte[blockSize];
	if (opmode == Cipher.ENCRYPT_MODE) {
	    // Block layout: 0x00, 0x02, non-zero random bytes, 0x00, data
	    int pos = 0;
	    block[pos++] = 0;
	    block[pos++] = 2;
	    // Padding grows as data shrinks, so the data ends exactly at the last position. For
	    // blockSize 128 and 50 buffered bytes, random bytes fill 2 to 76, the separator lands at
	    // 77 and data fills 78 to 127; with 118 bytes, the padding is the same seven bytes used
	    // for full blocks.
	    for (; pos < (blockSize - buffer.length) - 1;) {
		do {
		    random.nextBytes(randomByte);
		} while (randomByte[0] == 0);

		block[pos++] = randomByte[0];
	    }

	    block[pos++] = 0;
	    int src = 0;
	    for (; pos < blockSize;) {
		block[pos++] = buffer[src++];
	    }

	    // buffer is cleared once its bytes are copied into the block.
	    buffer = new byte[0];
	    byte encrypted[] = encryptor.encrypt(block);
	    if (debug != null && traceEnabled) {
		debug.exit(16384L, debugClassName, strings[25]);
	    }
	    return encrypted;
	}
	// If processBlocks never consumed the first block, it is taken here; fewer than blockSize
	// bytes cannot contain it and raise a RuntimeException.
	if (ephemeralValue == null) {
	    if (buffer.length < blockSize) {
		if (debug != null && traceEnabled) {
		    debug.text(16384L, debugClassName, strings[25],
			    strings[24]);
		    debug.exit(16384L, debugClassName, strings[25]);
		}
		throw new RuntimeException(strings[24]);
	    }
	    ephemeralValue = ByteArrays.slice(buffer, 0, blockSize);
	    decryptor.setA(ephemeralValue);
	    buffer = ByteArrays.slice(buffer, blockSize, buffer.length
		    - blockSize);
	}
	// All remaining bytes form the last ciphertext block passed to the decryptor.
	byte decrypted[] = ByteArrays.slice(buffer, 0, buffer.length);
	decrypted = decryptor.decrypt(decrypted);
	// A result of two bytes or fewer has no room past the header and is rejected.
	if (decrypted.length <= 2) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[25], strings[24]);
		debug.exit(16384L, debugClassName, strings[25]);
	    }
	    throw new RuntimeException(strings[24]);
	}
	// Skip the padding up to and including its 0x00 terminator
	int i = 2;
	for (; i < blockSize && decrypted[i] != 0;) {
	    i++;
	}

	i++;
	buffer = new byte[0];
	// When no separator is found, the scan stops at blockSize and the increment makes i equal
	// blockSize + 1, which is refused here rather than sliced with a negative length.
	if (blockSize < i) {
	    if (debug != null && traceEnabled) {
		debug.text(16384L, debugClassName, strings[25], strings[24]);
		debug.exit(16384L, debugClassName, strings[25]);
	    }
	    throw new RuntimeException(strings[24]);
	}
	// Keeps the bytes after the separator up to blockSize; a separator at index 77 in a 128-byte
	// block leaves 50 bytes.
	decrypted = ByteArrays.slice(decrypted, i, blockSize - i);
	if (debug != null && traceEnabled) {
	    debug.exit(16384L, debugClassName, strings[25]);
	}
	return decrypted;
    }

    /**
     * A string shorter than two characters has its first character XORed with 0x63; longer strings
     * pass through unchanged to unscramble.
     */
    private static char[] toScrambledChars(String s) {
	char chars[] = s.toCharArray();
	if (chars.length < 2) {
	    chars[0] = (char)(chars[0] ^ 0x63);
	}
	return chars;
    }

    /**
     * Rewrites the array in place, XORing each character with one of five masks chosen by its
     * index modulo 5, and returns the interned result.
     */
    private static String unscramble(char chars[]) {
	char buf[] = chars;
	int j = buf.length;
	int i = 0;
	for (; j > i;) {
	    int k = i;
	    char c = buf[k];
	    char mask;
	    // The masks repeat every five characters: index 7 uses the mask for 7 % 5 = 2, which is
	    // 109.
	    switch (i % 5) {
	    case 0:
		mask = 49;
		break;

	    case 1:
		mask = 107;
		break;

	    case 2:
		mask = 109;
		break;

	    case 3:
		mask = 67;
		break;

	    default:
		mask = 99;
		break;
	    }
	    buf[k] = (char)(c ^ mask);
	    i++;
	}
	// Interning lets equal results share one String instance.
	return (new String(buf)).intern();
    }
}
