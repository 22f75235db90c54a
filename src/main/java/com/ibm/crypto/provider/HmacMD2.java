/*
 * Computes an HMAC over a MessageDigest with a 16-byte key block. engineInit turns the key into
 * inner and outer pads, and the update methods feed the inner pad once and then the data into the
 * one shared digest. engineDoFinal finishes the inner hash and then hashes it again behind the
 * outer pad. The innerPadPending flag links these calls so that the inner pad goes in exactly once
 * per message. Algorithm and provider names and exception texts come from a static table built
 * when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * This class computes the HMAC integrity checksum over a message digest
 * using a 16-byte key block.
 */
public final class HmacMD2 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;

    /**
     * True until the inner pad has been fed for the current message; engineDoFinal and engineReset
     * set it back to true.
     */
    private boolean innerPadPending = true;

    /**
     * The pads, the key block and the length above which a key is hashed all use 16 bytes.
     */
    private final static int BLOCK_LENGTH = 16;
    private final static int KEY_LENGTH    = 16;

    /**
     * Lookup failures are rethrown unchecked with only their message, and a SecurityException
     * follows when IBMJCE.isAllowed rejects this class.
     */
    public HmacMD2() {
        try {
            digest = MessageDigest.getInstance(strings[0], strings[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[KEY_LENGTH];
        outerPad = new byte[KEY_LENGTH];

        if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[1]);
    }

    @Override
    protected int engineGetMacLength() {
        // The MAC is the outer digest, so its length is the digest length.
        return digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineReset(); // a new key drops the data and state of the last one
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[4]);

        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[3]);

        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null || keyBytes.length == 0)
            throw new InvalidKeyException(strings[5]);

        // A key longer than 16 bytes is replaced by its digest before padding.
        if (keyBytes.length > BLOCK_LENGTH) 
            keyBytes = digest.digest(keyBytes);

        byte[] block;
        // A key of exactly 16 bytes is used as it is; a shorter one, e.g. 5 bytes, is copied into
        // a new block whose bytes 5 to 15 are zero.
        if (keyBytes.length == KEY_LENGTH) {
            block = keyBytes;
        } else {
            block = new byte[KEY_LENGTH];
            System.arraycopy(keyBytes, 0, block, 0, keyBytes.length);
            for (int i = keyBytes.length; i < KEY_LENGTH; i++)
                block[i] = 0;
        }

        // 54 and 92 are the HMAC inner and outer pad bytes, so a zero key byte gives 0x36 in
        // innerPad and 0x5C in outerPad.
        for (int i = 0; i < KEY_LENGTH; i++) {
            innerPad[i] = (byte) (block[i] ^ 54);
            outerPad[i] = (byte) (block[i] ^ 92);
        }

        // Clear the key material
        for (int i = 0; i < keyBytes.length; i++)
            keyBytes[i] = 0;

        // Only a separate padded block still needs clearing; when it is the key array itself, the
        // loop above already zeroed it.
        if (block != keyBytes)
            for (int i = 0; i < block.length; i++)
                block[i] = 0;
        block = null;
        keyBytes = null;
    }

    @Override
    protected void engineUpdate(byte input) {
        // The inner pad goes in just before the first data of a message.
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        // If no data was fed, the pad is added here and the flag stays true; either way the flag
        // is true afterwards for the next message.
        if (innerPadPending)
            digest.update(innerPad);
        else
            innerPadPending = true;

        // inner digest
        byte[] innerHash = digest.digest();

        // digest() has reset the digest, so the outer hash starts fresh; the final digest() resets
        // it again, so the same key serves the next message.
        digest.update(outerPad);

        // outer digest
        return digest.digest(innerHash);
    }

    @Override
    protected void engineReset() {
        digest.reset();
        innerPadPending = true;
    }

    @Override
    public Object clone() {
        HmacMD2 copy = null;
        try {
            copy = (HmacMD2) super.clone();
            // The digest and pads are cloned so the copy and the original can continue separate
            // messages without sharing state.
            copy.digest = (MessageDigest) digest.clone();
            copy.innerPad = innerPad.clone();
            copy.outerPad = outerPad.clone();
            copy.innerPadPending = innerPadPending;
        } catch (CloneNotSupportedException e) {}
        return copy;
    }
	private static final String[] strings;
	static {
		// Index 0 names the digest algorithm and index 2 its provider; the other entries are used
		// as exception messages.
		String[] s = new String[6];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		s[4] = decode("");
		s[5] = decode("");
		strings = s;
	}

	// Reverses the XOR masking applied to the stored strings.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Each character is XORed with one of five masks chosen by its position modulo 5, so
			// positions 0 and 5 share a mask.
			switch (i % 5) {
				case 0:
					mask = 90;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 114;
					break;
				case 3:
					mask = 19;
					break;
				default:
					mask = 106;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
