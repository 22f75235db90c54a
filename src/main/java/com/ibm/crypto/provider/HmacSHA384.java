/*
 * Computes keyed MAC tags as a JCE MacSpi using the standard inner/outer pad construction over a
 * digest with a 128-byte block. engineInit folds the secret key into the two pads. The
 * engineUpdate calls stream data into the digest behind the inner pad. engineDoFinal returns
 * H(outerPad || H(innerPad || data)). The innerPadPending flag is the state these methods share:
 * it makes the inner pad enter the digest once per message, either on the first update or at final
 * time for an empty message. Init must come before update and final, because until a key is set
 * both pads are all zeros.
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
 * Holds per-key pads and one running digest that every engine call mutates; no method
 * synchronizes, so concurrent calls on one instance interleave on the same digest.
 */
public final class HmacSHA384 extends MacSpi implements Cloneable {
    private MessageDigest digest;
    /**
     * Key bytes XORed with 0x36 across the whole block, fed to the digest ahead of the message
     * data.
     */
    private byte[] innerPad;
    /**
     * Key bytes XORed with 0x5C, fed to the digest ahead of the inner hash in engineDoFinal.
     */
    private byte[] outerPad;
    /**
     * True when the next message data must be preceded by innerPad; it starts true and becomes
     * true again after each final or reset.
     */
    private boolean innerPadPending = true;
    /**
     * Length in bytes of both pads: keys longer than this are hashed first, and shorter ones are
     * zero-padded up to it.
     */
    private static final int blockSize = 128;
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Fills the six slots in the order 0 to 5, one per pass: each pass XORs every char of the
        // current text with a mask chosen by its position modulo 5, interns the result and stores
        // it, then state selects the next slot; the pass with state 4 stores slot 5 and leaves the
        // loop.
        String[] decoded = new String[6];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[pos] = (char) (ch ^ mask);
            }
            String value = new String(chars).intern();
            // current holds the state from before this pass, so each case first stores the value
            // just built and then sets up the slot and state for the next pass.
            switch (current) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    target[index] = value;
                    break;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
    }

    /**
     * Looks up the digest by the names in slots 1 and 2 and turns either lookup failure into an
     * unchecked RuntimeException that keeps only the message, so the declared
     * NoSuchAlgorithmException never leaves this constructor.
     */
    public HmacSHA384() throws NoSuchAlgorithmException {
        try {
            this.digest = MessageDigest.getInstance(strings[1], strings[2]);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.getMessage());
        } catch (NoSuchProviderException noProv) {
            throw new RuntimeException(noProv.getMessage());
        }
        // Allocated once and overwritten on every init; clone gives each copy its own arrays.
        this.innerPad = new byte[blockSize];
        this.outerPad = new byte[blockSize];
        // Construction fails with a SecurityException carrying slot 0 unless IBMJCE.isAllowed
        // accepts this class; the check runs after the digest lookup, so a lookup failure is
        // reported first.
        if (IBMJCE.isAllowed(getClass()))
            return;
        throw new SecurityException(strings[0]);
    }

    @Override
    protected int engineGetMacLength() {
        // Matches the length of the array engineDoFinal returns, because that array is the output
        // of the outer digest.
        return this.digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineReset(); // a new key drops the data and state of the last one
        byte[] secret = null;
        byte[] secPadded = null;
        // No parameter spec is supported: any non-null spec is rejected before the key is
        // examined.
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[5]);
        // Only SecretKey instances pass this check, and null fails it too.
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[4]);
        secret = key.getEncoded();
        // A key with no encoding or with zero bytes is refused, so the pads are never derived from
        // an empty key.
        if (secret == null || secret.length == 0)
            throw new InvalidKeyException(strings[3]);
        // Keys longer than the block are replaced by their digest; for example, a 200-byte key
        // becomes a single digest-length hash, which the next step pads. The digest was just
        // reset, so this hash covers only the key, and digest() resets it again.
        if (secret.length > blockSize)
            secret = this.digest.digest(secret);
        // A key of exactly 128 bytes is used as it is; a 20-byte key, for example, is copied into
        // a fresh 128-byte array whose last 108 bytes are zero.
        if (secret.length == blockSize) {
            secPadded = secret;
        } else {
            secPadded = new byte[blockSize];
            System.arraycopy(secret, 0, secPadded, 0, secret.length);
            for (int i = secret.length; i < blockSize; i++)
                secPadded[i] = 0;
        }
        int i;
        for (i = 0; i < blockSize; i++) {
            this.innerPad[i] = (byte)(secPadded[i] ^ 0x36);
            this.outerPad[i] = (byte)(secPadded[i] ^ 0x5C);
        }
        // Wipes the working key bytes; when secPadded is the same array as secret, the second loop
        // is skipped because that array is already zeroed.
        for (i = 0; i < secret.length; i++)
            secret[i] = 0;
        if (secPadded != secret)
            for (i = 0; i < secPadded.length; i++)
                secPadded[i] = 0;
        secPadded = null;
        secret = null;
    }

    @Override
    protected void engineUpdate(byte input) {
        // On the first data of a message, prepends innerPad and clears the flag so later updates
        // don't add it again.
        if (this.innerPadPending) {
            this.digest.update(this.innerPad);
            this.innerPadPending = false;
        }
        this.digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Adds the inner pad lazily, as the single-byte update does; offset and len go straight to
        // the digest, which checks the bounds.
        if (this.innerPadPending) {
            this.digest.update(this.innerPad);
            this.innerPadPending = false;
        }
        this.digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        // An empty message still needs the inner pad, so it is added here and the flag stays true;
        // otherwise the flag is re-armed for the next message.
        if (this.innerPadPending)
            this.digest.update(this.innerPad);
        else
            this.innerPadPending = true;
        // digest() also resets the digest, so the outer hash starts fresh and the object is ready
        // for a new message under the same key.
        byte[] innerHash = this.digest.digest();
        this.digest.update(this.outerPad);
        return this.digest.digest(innerHash);
    }

    @Override
    protected void engineReset() {
        // Drops the buffered message data but keeps the pads, so the same key serves the next
        // message without another init.
        this.digest.reset();
        this.innerPadPending = true;
    }

    @Override
    public Object clone() {
        // Copying the digest state and the pads lets a caller fork a half-finished MAC, for
        // example by processing a shared prefix once and finishing each copy with a different
        // suffix.
        HmacSHA384 copy = null;
        try {
            copy = (HmacSHA384)super.clone();
            copy.digest = (MessageDigest)this.digest.clone();
            copy.innerPad = this.innerPad.clone();
            copy.outerPad = this.outerPad.clone();
            copy.innerPadPending = this.innerPadPending;
        } catch (CloneNotSupportedException ex) {}
        return copy;
    }
}
