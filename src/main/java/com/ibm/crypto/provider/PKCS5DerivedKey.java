/*
 * Derives secret key bytes at construction time from the password, salt, iteration count, key
 * length and function name of a PKCS5DerivedKeySpec. The password is converted to UTF-8 bytes. The
 * function name then picks one of two paths: repeated hashing with a MessageDigest, or block-wise
 * chaining of a Mac keyed with the password. The derived key and its inputs stay in fields.
 * getEncoded returns the raw key, getEncodedKey writes all inputs out as DER, and finalize zeroes
 * the key and password bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key derived from a password by a PKCS5 key derivation process,
 * either by iterated hashing or by an iterated pseudo-random (MAC) function.
 *
 * @see PKCS5DerivedKeyFactory
 * @see PKCS5DerivedKeySpec
 */
class PKCS5DerivedKey implements SecretKey
{
	static final long serialVersionUID = 463050993315590179L;

	/**
	 * Provider name tried first when looking up the digest; the other provider-wide lookup is the
	 * fallback.
	 */
	private String	IBM_PROVIDER = strings[3];
	private byte key[];
	private byte pwd[];
	private byte salt[];
	private int iCount;
	private int keyLen;
	private String encrFunction;
	private String algorithm;
	/**
	 * Only assigned in deriveMacKey, and not serialized.
	 */
	private transient Mac prf;

	public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec) throws InvalidKeySpecException
	{
		char[] tmp_pwd = keySpec.getPassword();
		// Characters outside ASCII take several bytes, so pwd.length can exceed the char count;
		// for example "é" becomes two bytes.
		ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(tmp_pwd));
		pwd = new byte[utf8.remaining()];
		utf8.get(pwd);
		// Blanks the encoder's buffer and the char copy from the spec, so the password bytes
		// remain only in pwd.
		Arrays.fill(utf8.array(), (byte)0);
		Arrays.fill(tmp_pwd,' ');
		salt = keySpec.getSalt();
		iCount = keySpec.getIterationCount();
		keyLen = keySpec.getKeyLength();

		encrFunction = keySpec.getEncryptionFunction();
		algorithm = keySpec.getEncryptionFunction();
		// Only these three names take the digest path; any other name is passed to
		// Mac.getInstance.
		if (encrFunction.equals(strings[6])
			|| encrFunction.equals(strings[4])
			|| encrFunction.equals(strings[2]))
			key = deriveDigestKey();
		else {
			key = deriveMacKey();
		}

		// deriveDigestKey returns null when no digest implementation is found, which becomes this
		// exception.
		if (this.key == null)
			throw new InvalidKeySpecException(strings[5]);
	}

	/**
	 * Hashes pwd followed by salt, then rehashes the previous digest until iCount digests have
	 * been taken in total, and keeps the first keyLen bytes. With iCount 1 the key is a prefix of
	 * a single digest.
	 */
	private byte[] deriveDigestKey()
	{
		byte result[];
		MessageDigest md;
		int i;

		byte key[] = new byte[pwd.length + salt.length];

		System.arraycopy(pwd, 0, key, 0, pwd.length);
		System.arraycopy(salt, 0, key, pwd.length, salt.length);

		try {
			md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
		} catch (Exception ex) {
			try {
				md = MessageDigest.getInstance(encrFunction);
			} catch (Exception ex1) {
				// A null result here makes the constructor throw.
				return null;
			}
		}

		md.update(key);
		result = md.digest();
		for (i = 1; i < iCount; i++) {
			md.update(result);
			result = md.digest();
		}
		Arrays.fill(key,(byte)0);

		// keyLen must not exceed the digest length, or arraycopy throws IndexOutOfBoundsException.
		byte rc[] = new byte[keyLen];
		System.arraycopy(result, 0, rc, 0, keyLen);
		return rc;
	}

	/**
	 * Splits the key into blocks of the MAC length. Each block starts with the MAC of salt plus a
	 * 4-byte block number, then XORs in iCount-1 further MACs, each taken over the previous
	 * output.
	 */
	private byte[] deriveMacKey() throws InvalidKeySpecException
	{
		try {
			prf = Mac.getInstance(encrFunction);
		} catch (NoSuchAlgorithmException e) {
			InvalidKeySpecException ex = new InvalidKeySpecException();
			ex.initCause(e);
			throw ex;
		}
	
		byte[] dk = new byte[keyLen];
		int hLen;
		int l, r, i, j, k;
	
		try {
			hLen = prf.getMacLength();
			// l is keyLen divided by hLen, rounded up, and r is the byte count of the last block;
			// keyLen 40 with hLen 32 gives l=2 and r=8.
			l = (keyLen + hLen - 1) / hLen;
			r = keyLen - (l - 1) * hLen;
			byte[] u = new byte[hLen];
			byte[] t = new byte[hLen];
	
			SecretKeySpec pwdKey = new SecretKeySpec(pwd, prf.getAlgorithm());
			// The password bytes are the MAC key for every block and iteration.
			prf.init(pwdKey);
	
			// Block number in big-endian order; block 1 is the bytes 00 00 00 01.
			byte[] iPlusOne = new byte[4];
			for (i = 1; i <= l; ++i) {
				prf.update(salt);
				iPlusOne[3] = (byte) i;
				iPlusOne[2] = (byte) ((i >> 8) & 0xFF);
				iPlusOne[1] = (byte) ((i >> 16) & 0xFF);
				iPlusOne[0] = (byte) ((i >> 24) & 0xFF);
				prf.update(iPlusOne);
	
				// doFinal resets the Mac but keeps its key, so the next update begins a fresh MAC
				// under the same password.
				prf.doFinal(u, 0);
				System.arraycopy(u, 0, t, 0, u.length);
				// With iCount 1 this loop is skipped and the block is the first MAC alone.
				for (j = 2; j <= iCount; j++) {
					prf.update(u);
					prf.doFinal(u, 0);
					// exclusive or
					for (k = 0; k < u.length; k++) {
						t[k] ^= u[k];
					}
				} // iterations
	
				if (i == l) // the last block may be partial
					System.arraycopy(t, 0, dk, (i - 1) * hLen, r);
				else {
					System.arraycopy(t, 0, dk, (i - 1) * hLen, hLen);
				}
			} // blocks
			return dk;
		} catch (GeneralSecurityException e) {
			// Key or length failures from the Mac surface as an unchecked exception with no cause
			// attached.
			throw new RuntimeException(strings[0]);
		}

	}

    protected void finalize ()
    {
    	if( key != null ) {
    		Arrays.fill(key,(byte)0);
    		key = null;
    	}
    	if( pwd != null ) {
    		Arrays.fill(pwd,(byte)0);
    		pwd = null;
    	}
    }

	/**
	 * Return the DER encoding of the key, password, salt, iteration count,
	 * key length and encryption function.
	 *
	 * @return byte[]   the DER encoding, or null if encoding fails.
	 */
	public synchronized byte[] getEncodedKey()
	{
		// The fields are written in a fixed order: three octet strings, two integers, then a
		// printable string. A reader must take them back in that same sequence.
		DerOutputStream out = new DerOutputStream();
		try {
			out.putOctetString(key);
			out.putOctetString(pwd);
			out.putOctetString(salt);
			out.putInteger(BigInteger.valueOf(iCount));
			out.putInteger(BigInteger.valueOf(keyLen));
			out.putPrintableString(encrFunction);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Return the Algorithm name of the derived key.
	 *
	 * @return java.lang.String   always null.
	 */
	public String getAlgorithm()
	{
		return null;
	}

	/**
	 * Return the Encryption function String.
	 *
	 * @return java.lang.String   the encryption function, a proper string.
	 */
	public String getEncryptionFunction()
	{
		return new String(encrFunction);
	}

	/**
	 * Return a copy of the raw derived key bytes.
	 *
	 * @return byte[]   the derived key.
	 */
	public synchronized byte[] getEncoded()
	{
		return key.clone();
	}
	
	/**
	 * Return the Format string.
	 *
	 * @return java.lang.String the Format string of this key
	 */
	public String getFormat()
	{
		return strings[1];
	}

	/**
	 * Return a hash code for this derived key.
	 *
	 * @return int   the hash code.
	 */
	public int hashCode()
	{
		int i = 0;
		// Weights each byte by its index; index 0 would have weight zero anyway. The function name
		// is lowercased, so names differing only in case hash alike.
		for( int j = 1; j < key.length; j++ )
			i += key[j]*j;
		for( int j = 1; j < salt.length; j++ )
			i += salt[j]*j;
		return i ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
	}

	/**
	 * Test for equality between two keys.
	 *
	 * @param key the key to be compared with.
	 *
	 * @return boolean   true if the two keys match, otherwise false.
	 */
	public boolean equals( Object key )
	{
		if( key == this )
			return true;

		// Any SecretKey can match; only the raw encoded bytes are compared, not salt, count or
		// function name.
		if( ! (key instanceof javax.crypto.SecretKey) )
			return false;

		byte[] cmp =((javax.crypto.SecretKey)key).getEncoded();
		boolean rc = Arrays.equals(getEncoded(),cmp);
		// Zeroes the copy taken from the other key once the comparison is done.
		Arrays.fill(cmp,(byte)0);
		return rc;
	}

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static
    {
        // Each pass XORs the current text with a mask cycling over five values and stores it at
        // index. The next state picks the following index, starting at 0 in the default case and
        // stopping after index 6 in case 5.
        String[] table = new String[7];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int state = next;
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (state) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    next = 3;
                    continue;
                case 3:
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    next = 4;
                    continue;
                case 4:
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    next = 5;
                    continue;
                case 5:
                    target[index] = decoded;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
            break;
        }
        strings = table;
    }
}
