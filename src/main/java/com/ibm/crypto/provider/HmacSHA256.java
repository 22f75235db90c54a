/*
 * Computes an HMAC as a MacSpi built on a MessageDigest fetched by name from a named provider.
 * engineInit rejects any parameter spec, turns the SecretKey into 64-byte inner and outer pads,
 * and zeroes the temporary key arrays. engineUpdate inserts the inner pad in front of the first
 * data of each message. engineDoFinal completes the inner hash and hashes the outer pad followed
 * by that inner result. All running state sits in the digest, the two pads and the pending flag,
 * so a key has to be set before data is fed. After doFinal returns, the object is ready for
 * another message with the same key.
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

public final class
HmacSHA256
    extends MacSpi
    implements Cloneable
{

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * True until the inner pad has been fed for the current message; doFinal and engineReset set
     * it back so every message begins with the pad.
     */
    private boolean innerPadPending = true;
    private static final int BLOCK_SIZE = 64;
    private static final String[] strings;

    static
    {
        // Obfuscated literals, decoded with a repeating five-value XOR key
        String[] encoded = { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 46;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public HmacSHA256()
        throws NoSuchAlgorithmException
    {
        this.innerPadPending = true;

        try
        {
            // Lookup errors are rethrown as RuntimeException with only their message, before
            // isAllowed is consulted.
            this.digest = MessageDigest.getInstance(strings[1], strings[0]);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(
                    nsae.getMessage());
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(
                    nspe.getMessage());
        }
        this.innerPad = new byte[BLOCK_SIZE];
        this.outerPad = new byte[BLOCK_SIZE];
        // A false result from isAllowed stops construction with SecurityException once the digest
        // and pads are already in place.
        boolean isCallerAllowed = IBMJCE.isAllowed(getClass());
        if (!(isCallerAllowed))
        {
            throw new SecurityException(strings[2]);
        }
    }

    protected int engineGetMacLength()
    {
        return this.digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineReset(); // a new key drops the data and state of the last one
        // Any non-null spec is refused; since the reset above has already run, the object is left
        // reset but keeps the pads from any earlier key.
        if (params != null)
        {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }

        if ((key != null) && (key instanceof SecretKey))
        {
            byte[] secret = key.getEncoded();

            if ((secret == null) || (secret.length == 0))
            {
                throw new InvalidKeyException(strings[5]);
            }

            // Keys longer than a block are hashed first
            if (secret.length > BLOCK_SIZE)
            {
                // The digest is empty after engineReset and is reset again by digest(), so the
                // key's hash does not leak into the MAC; a 100-byte key is cut to
                // getDigestLength() bytes.
                secret = this.digest.digest(secret);
            }

            byte[] secPadded = null;
            if (secret.length == BLOCK_SIZE)
                secPadded = secret;
            else
            {
                // Short keys are left-aligned in a zero block; a 32-byte key gives zeros at 32-63,
                // so innerPad bytes 32-63 are 0x36 and outerPad bytes 32-63 are 0x5C.
                secPadded = new byte[BLOCK_SIZE];

                System.arraycopy(secret, 0, secPadded, 0, secret.length);
                for (int i = secret.length; i < BLOCK_SIZE; i++) {
                    secPadded[i] = 0;
                }
            }

            for (int i = 0; i < BLOCK_SIZE; i++)
            {
                this.innerPad[i] = (byte) (secPadded[i] ^ 0x36);
                this.outerPad[i] = (byte) (secPadded[i] ^ 0x5C);
            }

            // Wipe the key material
            for (int i = 0; i < secret.length; i++) {
                secret[i] = 0;
            }

            // A 64-byte key shares its array with secPadded, already zeroed above; only a separate
            // padded copy needs the second wipe.
            if (secPadded != secret)
            {
                for (int i = 0; i < secPadded.length; i++) {
                    secPadded[i] = 0;
                }
            }

            secPadded = null;
            secret = null;
        }
        else {
            throw new InvalidKeyException(strings[4]);
        }
    }

    protected void engineUpdate(byte input)
    {
        if (this.innerPadPending)
        {
            this.digest.update(this.innerPad);
            this.innerPadPending = false;
        }

        this.digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        if (this.innerPadPending)
        {
            this.digest.update(this.innerPad);
            this.innerPadPending = false;
        }

        this.digest.update(input, offset, len);
    }

    protected byte[] engineDoFinal()
    {
        // A set flag means nothing was fed, so the inner pad alone is hashed; otherwise the flag
        // is restored so the next message starts with the pad.
        if (this.innerPadPending)
        {
            this.digest.update(this.innerPad);
        }
        else
            this.innerPadPending = true;

        // digest() returns H(innerPad || data) and resets the digest, so the following update
        // starts the outer hash H(outerPad || innerHash) from empty.
        byte[] innerHash = this.digest.digest();
        this.digest.update(this.outerPad);
        return this.digest.digest(innerHash);
    }

    protected void engineReset()
    {
        this.digest.reset();
        this.innerPadPending = true;
    }

    public Object clone()
    {
        HmacSHA256 copy = null;
        try
        {
            copy = (HmacSHA256) super.clone();
            // Copying the digest and both pads lets the clone finish the same partial message
            // separately, and the copied flag keeps the inner pad from being fed twice; a
            // CloneNotSupportedException yields null.
            copy.digest = ((MessageDigest) this.digest.clone());
            copy.innerPad = this.innerPad.clone();
            copy.outerPad = this.outerPad.clone();
            copy.innerPadPending = this.innerPadPending;
        }
        catch (CloneNotSupportedException cnse) {
        }
        return copy;
    }
}
