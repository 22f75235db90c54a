/*
 * Implements encryption type 16 with key derivation: from a 24-byte base key and a key usage
 * number it derives a cipher key and an integrity key, encrypts a random confounder plus
 * zero-padded data with des3encrypt, and appends a 20-byte MAC from hmacSha1 over the unencrypted
 * bytes. decrypt reverses this, checks the MAC, strips the confounder and leaves the result in an
 * instance field that decryptedData returns, so decryptedData is meaningful only after a
 * successful decrypt on the same object. deriveKey expands a usage block into 21 bytes by chained
 * encryption, and makeKey spreads them into a 24-byte key with parity; stringToKey reuses both.
 * Overloads without a usage number and the checksum methods are not supported.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances hold state only in decrypted; everything else is static constants and helpers.
 */
final public class Des3EType extends BaseEType {

    @Override
    public int eType() {
        return 16;
    }

    /**
     * Set only at the end of a decrypt whose MAC and length checks passed; it stays null until
     * then and keeps the last result across later calls, including calls that fail.
     */
    private byte[] decrypted = null;

    // Key usage numbers
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;

    // Last byte of the key derivation constant
    public static final byte KD_CHECKSUM = (byte) 0x99;
    /**
     * Written into byte 4 after the four-byte usage: encrypt and decrypt use this value to derive
     * the cipher key kc and KD_INTEGRITY to derive the MAC key ki.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xaa;
    public static final byte KD_INTEGRITY = (byte) 0x55;

    // Algorithm constants
    public static final int KEY_SIZE = 24; // in octets
    /**
     * Three 7-byte groups; makeKey turns each group into 8 key bytes, giving KEY_SIZE of 24.
     */
    public static final int NFOLD_SIZE = 21; // in octets
    public static final int BLOCK_SIZE = 8; // in octets
    public static final int SHA1_DIGEST_SIZE = 20; // in octets

    private static final byte[] KERBEROS;
    /**
     * Eight zero bytes, one block long; used whenever a caller passes no IV.
     */
    private static final byte[] ZERO_IV;
    private static String DES3;
    private static final String[] encodedStrings;

    @Override
    public final byte[] decryptedData(byte[] encrypted) {
        // Ignores its argument and returns the plaintext from the last successful decrypt on this
        // instance, or null if there has been none.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;  // min pad size
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {

        // Not supported by this etype
        return null;
    }

    @Override
    public int checksumSize() {
        return -1; // unsupported
    }

    @Override
    public int checksumType() {
        return -1; // unsupported
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * The four overloads that take no key usage hand off to
     * I18NException.throwUnsupportedOperationException with message index 21; only the overloads
     * that take a usage do any work.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {

        // Not supported by this etype
        I18NException.throwUnsupportedOperationException(Des3EType.encodedStrings[21]);
        return null;
    }

    @Override
    final public void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {

        // Not supported by this etype
        I18NException.throwUnsupportedOperationException(Des3EType.encodedStrings[21]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {

        // Not supported by this etype
        I18NException.throwUnsupportedOperationException(Des3EType.encodedStrings[21]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {

        // Not supported by this etype
        I18NException.throwUnsupportedOperationException(Des3EType.encodedStrings[21]);
    }

    @Override
    final public void decrypt(byte[] cipher, byte[] baseKey, int usage) throws KrbApErrException, KrbCryptoException {
        // A null ivec makes the four-argument form fall back to ZERO_IV.
        decrypt(cipher, baseKey, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] baseKey, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
            debug.out(7, DES3 + encodedStrings[7] + usage);
        }
        // Rejects a null cipher or key, a key that is not 24 bytes, or an IV that is not 8 bytes,
        // before any key is derived.
        checkInputs(cipher, baseKey, ivec, usage);
        final int HASH_LEN = SHA1_DIGEST_SIZE;
        // Anything shorter cannot hold the 20-byte MAC that sits at the end of the input.
        if (cipher.length < HASH_LEN) {
            I18NException.throwIllegalArgumentException(encodedStrings[0]);
        }
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        byte[] kc = null;
        byte[] ki = null;
        try {
            // Five bytes: the usage big-endian in bytes 0 to 3 and a constant in byte 4; for
            // example, usage 3 gives 00 00 00 03 AA for kc and 00 00 00 03 55 for ki.
            byte[] keyUsage = new byte[5];
            intToBytesMSBF(usage, keyUsage);
            // For example, a 44-byte cipher splits into 24 bytes of ciphertext and a 20-byte MAC.
            int len = cipher.length - HASH_LEN;
            byte[] ciphertext = new byte[len];
            System.arraycopy(cipher, 0, ciphertext, 0, len);
            keyUsage[4] = KD_ENCRYPTION;
            kc = deriveKey(baseKey, keyUsage);
            byte[] plainText = des3encrypt(ciphertext, ivec, kc, Cipher.DECRYPT_MODE);
            byte[] cksum = new byte[HASH_LEN];
            System.arraycopy(cipher, len, cksum, 0, HASH_LEN);
            keyUsage[4] = KD_INTEGRITY;
            ki = deriveKey(baseKey, keyUsage);
            // The MAC is computed over the decrypted bytes, confounder and padding included, which
            // is the same buffer encrypt passed to hmacSha1; a mismatch is reported as error code
            // 31.
            if (!Arrays.equals(hmacSha1(plainText, ki), cksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
                    debug.out(7, DES3 + encodedStrings[5]);
                    debug.out(7, DES3 + encodedStrings[1] + new HexDumpEncoder().encodeBuffer(cksum));
                }
                throw new KrbApErrException(31);
            }
            // The first 8 decrypted bytes are the confounder. With 24 decrypted bytes, out gets
            // 16; for a 13-byte message these are its 13 bytes plus the 3 zero pad bytes.
            int confLen = confounderSize();
            if (plainText.length < confLen) {
                throw new KrbApErrException(31, encodedStrings[6], null);
            }
            byte[] out = new byte[plainText.length - confLen];
            System.arraycopy(plainText, confLen, out, 0, out.length);
            this.decrypted = out;
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
                debug.out(7, DES3 + encodedStrings[4]);
                debug.out(7, this.decrypted);
            }
        } catch (KrbCryptoException rethrow) {
            throw rethrow;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (kc != null) {
                Arrays.fill(kc, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] baseKey, int usage) throws KrbCryptoException {
        return encrypt(plaintext, baseKey, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] baseKey, byte[] ivec, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
            debug.out(7, DES3 + encodedStrings[25] + usage);
        }
        checkInputs(plaintext, baseKey, ivec, usage);
        final int HASH_LEN = SHA1_DIGEST_SIZE;
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        byte[] kc = null;
        byte[] ki = null;
        try {
            // One buffer serves both derivations by swapping byte 4, so the constant must be set
            // immediately before each deriveKey call.
            byte[] keyUsage = new byte[5];
            intToBytesMSBF(usage, keyUsage);
            keyUsage[4] = KD_ENCRYPTION;
            kc = deriveKey(baseKey, keyUsage);
            keyUsage[4] = KD_INTEGRITY;
            ki = deriveKey(baseKey, keyUsage);
            // Pads with zeros up to a multiple of 8 bytes; for example, 13 bytes leave residue 5
            // and get 3 pad bytes, while 16 bytes get none.
            int dataPadLen = 0;
            int residue = plaintext.length % blockSize();
            if (residue != 0) {
                dataPadLen = blockSize() - residue;
            }
            // The confounder from ConfounderSource is one block long and goes before the data;
            // decrypt removes exactly confounderSize bytes.
            byte[] confounder = ConfounderSource.nextBytes(confounderSize());
            // Layout is confounder, plaintext, zeros; in the example that is 8 + 13 + 3 = 24
            // bytes, a whole number of blocks.
            byte[] dataToCipher = new byte[confounder.length + plaintext.length + dataPadLen];
            System.arraycopy(confounder, 0, dataToCipher, 0, confounder.length);
            System.arraycopy(plaintext, 0, dataToCipher, confounder.length, plaintext.length);
            if (dataPadLen != 0) {
                Arrays.fill(dataToCipher, confounder.length + plaintext.length, dataToCipher.length, (byte) 0);
            }
            byte[] encrypted = des3encrypt(dataToCipher, ivec, kc, Cipher.ENCRYPT_MODE);
            // The MAC covers the unencrypted buffer rather than the ciphertext, which is why
            // decrypt can check it only after decrypting.
            byte[] hmac = hmacSha1(dataToCipher, ki);
            // Output is ciphertext followed by MAC: 24 + 20 = 44 bytes in the example, the shape
            // decrypt splits apart.
            byte[] output = new byte[encrypted.length + HASH_LEN];
            System.arraycopy(encrypted, 0, output, 0, encrypted.length);
            System.arraycopy(hmac, 0, output, encrypted.length, hmac.length);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
                debug.out(7, DES3 + encodedStrings[24]);
                debug.out(7, output);
            }
            return output;
        } catch (KrbCryptoException rethrow) {
            throw rethrow;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (kc != null) {
                Arrays.fill(kc, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    /**
     * A null ivec passes this check because callers substitute ZERO_IV afterwards; usage is not
     * checked here.
     */
    private void checkInputs(byte[] data, byte[] baseKey, byte[] ivec, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[19]);
        }
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[12]);
        }
        if (baseKey.length != keySize()) {
            I18NException.throwIllegalArgumentException(encodedStrings[11], new Integer[] { new Integer(keySize()), new Integer(baseKey.length) });
        }
        int size = blockSize();
        if (ivec != null && ivec.length != size) {
            I18NException.throwIllegalArgumentException(encodedStrings[20], new Integer[] { new Integer(size), new Integer(ivec.length) });
        }
    }

    /**
     * Takes the transformation and key algorithm from encodedStrings[10] and [9] and passes mode
     * straight to Cipher.init, such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. The whole input
     * goes through a single doFinal call, and a null IV means ZERO_IV.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
        try {
            // A new Cipher is built on each call, so no cipher object is shared between calls or
            // threads.
            Cipher cipher = Cipher.getInstance(encodedStrings[10]);
            SecretKeySpec k = new SecretKeySpec(key, encodedStrings[9]);
            if (ivec == null) {
                ivec = ZERO_IV;
            }
            cipher.init(mode, k, new IvParameterSpec(ivec), new SecureRandom());
            byte[] out = cipher.doFinal(data);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
                debug.out(7, Des3EType.DES3 + encodedStrings[8]);
                debug.out(7, out);
            }
            return out;
        } catch (Exception e) {
            // Every provider failure, such as an unusable key or data length, surfaces as a
            // KrbCryptoException carrying the cause's text.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a MAC under key with the algorithm named by encodedStrings[17] and requires the
     * result to be exactly 20 bytes, the length that encrypt appends and decrypt compares.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] encrypted = null;
        try {
            Mac sha1Hmac = Mac.getInstance(encodedStrings[17]);
            SecretKey key2 = new SecretKeySpec(key, encodedStrings[18]);
            sha1Hmac.init(key2);
            sha1Hmac.update(data);
            encrypted = sha1Hmac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if (encrypted.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(encodedStrings[15], new Integer[] { new Integer(encrypted.length), new Integer(SHA1_DIGEST_SIZE) });
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
            debug.out(7, Des3EType.DES3 + encodedStrings[16]);
            debug.out(7, encrypted);
        }
        return encrypted;
    }

    /**
     * Writes only the first four bytes, leaving any later bytes of output to the caller, so the
     * array needs at least four bytes; for example, 0x01020304 gives 01 02 03 04.
     */
    static final void intToBytesMSBF(int x, byte[] output) { // big endian
        output[0] = (byte) (x >>> 24);
        output[1] = (byte) (x >>> 16);
        output[2] = (byte) (x >>> 8);
        output[3] = (byte) x;
    }

    /**
     * Same encoding into a new 4-byte array, used by the int overload of deriveKey.
     */
    private static final byte[] intToBytesMSBF(int x) { // big endian
        byte[] output = new byte[4];
        output[0] = (byte) (x >>> 24);
        output[1] = (byte) (x >>> 16);
        output[2] = (byte) (x >>> 8);
        output[3] = (byte) x;
        return output;
    }

    /**
     * Folds the password to 21 bytes with NFold, spreads them into a 24-byte key through makeKey,
     * then derives the final key from that using the KERBEROS bytes as the usage.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[28]);
        }
        byte[] saltedPw = new NFold(password).fold(NFOLD_SIZE);
        saltedPw = makeKey(saltedPw);
        return deriveKey(saltedPw, KERBEROS);
    }

    /**
     * The salt is simply appended to the password before folding; a null salt means the password
     * is used alone.
     */
    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        if (salt != null) {
            return stringToKey(password + salt);
        }
        return stringToKey(password);
    }

    /**
     * Converts the usage text to bytes with one of two charsets chosen by CharsetSelector, falls
     * back to the platform default if that conversion throws, then derives the key as the byte
     * overload does.
     */
    public static final byte[] deriveKey(byte[] key, String usage) throws KrbCryptoException {
        if (usage == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[14]);
        }
        byte[] usageBuffer = null;

        try {
            if (CharsetSelector.useAlternate()) {
                usageBuffer = usage.getBytes(encodedStrings[27]);
            } else {
                usageBuffer = usage.getBytes(encodedStrings[26]);
            }

        } catch (Exception e) {
            //
            // default conversion
            //
            usageBuffer = usage.getBytes();
        }

        return deriveKey(key, usageBuffer);
    }

    /**
     * For example, usage 2 becomes 00 00 00 02; being 4 bytes rather than 8, it is n-folded in the
     * byte overload.
     */
    public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException {
        return deriveKey(key, intToBytesMSBF(usage));
    }

    /**
     * Brings the usage to one 8-byte block, then encrypts it under baseKey with a zero IV, feeding
     * each output block back in as the next input, until 21 bytes are collected for makeKey.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] usage) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[12]);
        }
        if (usage == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[14]);
        }
        if (baseKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[11], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
        }
        byte[] input = null;
        byte[] output = null;
        byte[] derivedKey = new byte[NFOLD_SIZE];
        // Exactly 8 bytes are used as they are; any other length, including the 5-byte buffers
        // from encrypt and decrypt, is n-folded to 8 bytes.
        if (usage.length == BLOCK_SIZE) {
            input = new byte[BLOCK_SIZE];
            System.arraycopy(usage, 0, input, 0, BLOCK_SIZE);
        } else {
            NFold nfoldedUsage = new NFold(usage);
            input = nfoldedUsage.fold(BLOCK_SIZE);
        }
        // Trace: at lengths 0 and 8 a full block is copied and fed back; at length 16 only 5 bytes
        // remain (21 - 16 <= 8), so 5 are copied and the loop ends.
        for (int length = 0; length < NFOLD_SIZE; length += BLOCK_SIZE) {
            // Mode 1 is Cipher.ENCRYPT_MODE; the null IV becomes ZERO_IV inside des3encrypt.
            output = des3encrypt(input, null, baseKey, 1);
            if (NFOLD_SIZE - length <= BLOCK_SIZE) {
                System.arraycopy(output, 0, derivedKey, length, NFOLD_SIZE - length);
                break;
            }
            System.arraycopy(output, 0, derivedKey, length, BLOCK_SIZE);
            System.arraycopy(output, 0, input, 0, BLOCK_SIZE);
        }
        // Clears the intermediate blocks; derivedKey itself is replaced by the array that makeKey
        // returns.
        Arrays.fill(input, (byte) 0);
        Arrays.fill(output, (byte) 0);
        derivedKey = makeKey(derivedKey);
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[2] + Thread.currentThread().getName() + encodedStrings[3]);
            debug.out(7, Des3EType.DES3 + encodedStrings[13]);
        }
        return derivedKey;
    }

    /**
     * Each 7-byte group becomes 8 key bytes: the 7 bytes are copied, and the eighth collects the
     * low bit of byte j (j = 0..6) at bit j+1. For example, low bits set only in bytes 0 and 6
     * give 0x02 | 0x80 = 0x82 before DesParity.setParity adjusts the group at that offset.
     */
    private static final byte[] makeKey(byte[] bytes) {
        if (bytes == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[22]);
        }
        // Only 21 bytes are accepted, the size produced by NFold in stringToKey and by the loop in
        // deriveKey.
        if (bytes.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[23], new Integer[] { new Integer(bytes.length), new Integer(NFOLD_SIZE) });
        }
        byte[] key = new byte[KEY_SIZE];
        for (int i = 0; i < 3; ++i) {
            System.arraycopy(bytes, i * 7, key, i * BLOCK_SIZE, 7);
            key[i * BLOCK_SIZE + 7] = (byte) ((key[i * BLOCK_SIZE] & 0xFF & 0x1) << 1 | (key[i * BLOCK_SIZE + 1] & 0xFF & 0x1) << 2 | (key[i * BLOCK_SIZE + 2] & 0xFF & 0x1) << 3 | (key[i * BLOCK_SIZE
                    + 3] & 0xFF & 0x1) << 4 | (key[i * BLOCK_SIZE + 4] & 0xFF & 0x1) << 5 | (key[i * BLOCK_SIZE + 5] & 0xFF & 0x1) << 6 | (key[i * BLOCK_SIZE + 6] & 0xFF & 0x1) << 7);
            DesParity.setParity(key, i * BLOCK_SIZE);
        }
        return key;
    }

    // First stage of string unmasking: a single-character string gets its char flipped
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length >= 2) {
            return cs;
        }
        while (cs.length == 0) {
            // an empty string never leaves this loop
        }
        // The single char is XORed with 0x4a here and again with 56 in decode, since index 0 uses
        // mask 56.
        cs[0] ^= 0x4a;
        return cs;
    }

    // Second stage of string unmasking: XOR with a five-value rolling key
    private static String decode(char[] cs) {
        // The mask depends only on the index mod 5: indexes 0, 1 and 2 use 56, index 3 uses 18 and
        // index 4 uses 74, and the pattern repeats from index 5.
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 56;
                break;
            case 1:
                mask = 56;
                break;
            case 2:
                mask = 56;
                break;
            case 3:
                mask = 18;
                break;
            default:
                mask = 74;
                break;
            }
            cs[i] = (char) (cs[i] ^ mask);
            i++;
        } while (i < cs.length);
        // Interned, so equal results share one String instance.
        return new String(cs).intern();
    }

    static {
        // Runs once at class load and fills the strings that the methods look up by fixed index,
        // such as 21 for the unsupported overloads and 0 for the short-cipher check; it holds 29
        // entries, matching the highest index used, 28.
        encodedStrings = new String[] { decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")) };
        KERBEROS = new byte[] {};
        // Its length equals BLOCK_SIZE, which checkInputs requires of any IV.
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        // Prefixes the text debug messages of this class.
        Des3EType.DES3 = decode(prepare(""));
    }
}
