/*
 * Implements a JCE CipherSpi for a 16-byte-block cipher whose block work is done by one AesCore
 * per instance, driven through a BlockMode object picked by engineSetMode and an optional Padding
 * picked by engineSetPadding. Callers set mode and padding, then call an engineInit overload,
 * which fixes the direction, hands the key and IV to the mode and resets the core. engineUpdate
 * processes only whole units of blockSize and carries the rest in an internal buffer;
 * engineDoFinal processes what remains, adds or strips padding and clears the carried state so the
 * instance can be reused. Key wrapping and unwrapping are each a single doFinal over a key
 * encoding.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class AESCipherInHardware extends CipherSpi implements AESVariant {
    /**
     * Carries input bytes not yet processed between update calls; only the first bufferedLength
     * bytes are meaningful, and both constructors size it to 32 bytes.
     */
    private byte[] buffer = null;
    /**
     * Unit that update processes in: 16, except for the modes handled by parseModeSize, where it
     * is the requested bit count divided by 8.
     */
    private int blockSize = 0;
    /**
     * Count of valid bytes at the start of buffer; every engineInit overload and the end of
     * engineDoFinal set it back to zero.
     */
    private int bufferedLength = 0;
    /**
     * Bytes that update always keeps back beyond whole units; only the strings[8] mode sets it (to
     * 17), so at least that much input always reaches doFinal.
     */
    private int holdback = 0;
    /**
     * For a blockSize below 16, how many bytes are still needed to reach the next 16-byte
     * boundary, with 16 meaning exactly on one; e.g. with blockSize 1, after 5 bytes it is 11.
     */
    private int residue = 16;
    /**
     * A null value means no padding is added on encrypt or removed on decrypt.
     */
    private Padding padding = null;
    private BlockMode cipherMode = null;
    /**
     * One of the MODE_ constants; it selects the ECB-only paths, the FeedbackCipher casts and the
     * full-block check in cryptBlocks.
     */
    private int modeId;
    /**
     * Set by engineInit; selects decrypt or encrypt calls on the mode and whether padding is
     * removed or added.
     */
    private boolean decrypting = false;
    
    /**
     * Values stored in modeId; MODE_PCBC is the value used for the mode named by strings[8].
     */
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_CTR = 4;
    private static final int MODE_CTS = 5;
    private static final int MODE_PCBC= 6;
    
    /**
     * Block engine shared with whichever mode object is installed; it is reset after every init.
     */
    private AesCore core;
    
    /**
     * Name and message table filled once by the static initializer and read by index throughout
     * the class.
     */
    private static final String[] strings;
    // Decodes the obfuscated message table.
    static {
        // Fills table one slot per pass: each character of encoded is XORed with a key picked by
        // its position modulo 5, the result is interned and stored at index, and the state switch
        // then sets the next index and input; state starts at -1 so the default branch fills slot
        // 0, and case 37 fills slot 38 and ends the loop.
        String[] table = new String[39];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            while (length > pos) {
                char ch = chars[pos];
                char key = 0;
                switch (pos % 5) {
                    default: {
                        key = '\106';
                        break;
                    }
                    case 0: {
                        key = '\56';
                        break;
                    }
                    case 1: {
                        key = '\20';
                        break;
                    }
                    case 2: {
                        key = '\3';
                        break;
                    }
                    case 3: {
                        key = '\20' >> 1;
                        break;
                    }
                }
                chars[pos] = (char)(ch ^ key);
                ++pos;
            }
            // Interning makes equal table entries share one String instance.
            String decoded = new String(chars).intern();
            switch (current) {
                case 0: {
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                }
                case 1: {
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                }
                case 2: {
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                }
                case 3: {
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                }
                case 4: {
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                }
                case 5: {
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                }
                case 6: {
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "mDP";
                    state = 7;
                    continue;
                }
                case 7: {
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                }
                case 8: {
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                }
                case 9: {
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                }
                case 10: {
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                }
                case 11: {
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                }
                case 12: {
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                }
                case 13: {
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                }
                case 14: {
                    target[index] = decoded;
                    target = table;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                }
                case 15: {
                    target[index] = decoded;
                    target = table;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                }
                case 16: {
                    target[index] = decoded;
                    target = table;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                }
                case 17: {
                    target[index] = decoded;
                    target = table;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                }
                case 18: {
                    target[index] = decoded;
                    target = table;
                    index = 20;
                    encoded = "";
                    state = 19;
                    continue;
                }
                case 19: {
                    target[index] = decoded;
                    target = table;
                    index = 21;
                    encoded = "";
                    state = 20;
                    continue;
                }
                case 20: {
                    target[index] = decoded;
                    target = table;
                    index = 22;
                    encoded = "";
                    state = 21;
                    continue;
                }
                case 21: {
                    target[index] = decoded;
                    target = table;
                    index = 23;
                    encoded = "";
                    state = 22;
                    continue;
                }
                case 22: {
                    target[index] = decoded;
                    target = table;
                    index = 24;
                    encoded = "";
                    state = 23;
                    continue;
                }
                case 23: {
                    target[index] = decoded;
                    target = table;
                    index = 25;
                    encoded = "";
                    state = 24;
                    continue;
                }
                case 24: {
                    target[index] = decoded;
                    target = table;
                    index = 26;
                    encoded = "";
                    state = 25;
                    continue;
                }
                case 25: {
                    target[index] = decoded;
                    target = table;
                    index = 27;
                    encoded = "";
                    state = 26;
                    continue;
                }
                case 26: {
                    target[index] = decoded;
                    target = table;
                    index = 28;
                    encoded = "";
                    state = 27;
                    continue;
                }
                case 27: {
                    target[index] = decoded;
                    target = table;
                    index = 29;
                    encoded = "";
                    state = 28;
                    continue;
                }
                case 28: {
                    target[index] = decoded;
                    target = table;
                    index = 30;
                    encoded = "";
                    state = 29;
                    continue;
                }
                case 29: {
                    target[index] = decoded;
                    target = table;
                    index = 31;
                    encoded = "";
                    state = 30;
                    continue;
                }
                case 30: {
                    target[index] = decoded;
                    target = table;
                    index = 32;
                    encoded = "";
                    state = 31;
                    continue;
                }
                case 31: {
                    target[index] = decoded;
                    target = table;
                    index = 33;
                    encoded = "";
                    state = 32;
                    continue;
                }
                case 32: {
                    target[index] = decoded;
                    target = table;
                    index = 34;
                    encoded = "";
                    state = 33;
                    continue;
                }
                case 33: {
                    target[index] = decoded;
                    target = table;
                    index = 35;
                    encoded = "";
                    state = 34;
                    continue;
                }
                case 34: {
                    target[index] = decoded;
                    target = table;
                    index = 36;
                    encoded = "";
                    state = 35;
                    continue;
                }
                case 35: {
                    target[index] = decoded;
                    target = table;
                    index = 37;
                    encoded = "";
                    state = 36;
                    continue;
                }
                case 36: {
                    target[index] = decoded;
                    target = table;
                    index = 38;
                    encoded = "";
                    state = 37;
                    continue;
                }
                case 37: {
                    target[index] = decoded;
                    break;
                }
                default: {
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
            }
            // Reached only from case 37; every other case continues the outer loop.
            break;
        }
        strings = table;
    }
    
    
    /**
     * Builds the default setup: 16-byte units, a 32-byte carry buffer, an ECB mode over the core
     * and PkcsPadding of 16.
     */
    public AESCipherInHardware() {
        // The permission check comes before any state is created, so a refused caller gets no
        // usable instance.
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[25]);
        }
        
        try {
            createCore();
            blockSize = 16;
            buffer = new byte[32];
            modeId = MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCore(core);
            cipherMode = ecbMode;
            padding = new PkcsPadding(16);
        }
        catch (NoSuchAlgorithmException nsae) {
           // ignore me
        }
    }

    /**
     * Configures mode and padding from names. The strings[10] mode is built here because
     * engineSetMode returns early for that name without creating a mode object, which would leave
     * cipherMode null in this constructor; likewise engineSetPadding leaves padding unchanged for
     * strings[22], so PkcsPadding must be made here.
     */
    public AESCipherInHardware(java.lang.String mode, java.lang.String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[25]);
        }
        
        createCore();
        blockSize = 16;
        buffer = new byte[32];
        if (mode.equalsIgnoreCase(strings[10]))
        {
            modeId = MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCore(core);
            cipherMode = ecbMode;
        }
        else {
            engineSetMode(mode);
        }

        if (padding.equalsIgnoreCase(strings[22])) {
            this.padding = new PkcsPadding(16);
        }
        else {
            engineSetPadding(padding);
        }
    }
    
    /**
     * One core per instance; each mode object created afterwards is bound to this same core.
     */
    private void createCore() {
        core = new AesCore();
    }

    /**
     * Upper-cases the name with the English locale so matching does not depend on the default
     * locale, then compares it to table entries; each branch records modeId and installs a new
     * mode object bound to core. The strings[10] name returns at once, keeping whatever mode is
     * already installed, and names starting with strings[11] or strings[4] may carry a bit count
     * that sets blockSize.
     */
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[9]);
        }
        String modeUpperCase = mode.toUpperCase(Locale.ENGLISH);
        if (modeUpperCase.equals(strings[10])) {
            return; // default
        }
        if (modeUpperCase.equals(strings[6])) {
            modeId = MODE_CBC;
            CBCMode cbcMode = new CBCMode();
            cbcMode.setCore(core);
            cipherMode = cbcMode;
        } else if (modeUpperCase.equals(strings[8])) {
            modeId = MODE_PCBC;
            // This mode uses a CTSMode over core, keeps 17 bytes back in every update and drops
            // any padding.
            cipherMode = new CTSMode(core);
            holdback = 17;
            padding = null;
        }
        else if (modeUpperCase.startsWith(strings[11]))
        {
            modeId = MODE_CFB;
            // The suffix is read from the caller's original string, starting right after the
            // prefix, with 16 bytes both as the default and as the upper limit.
            blockSize = parseModeSize(mode, strings[11].length(), 16);
            CFBMode cfbMode = new CFBMode(blockSize);
            cfbMode.setCore(core);
            cipherMode = cfbMode;
        }
        else if (modeUpperCase.startsWith(strings[4]))
        {
            modeId = MODE_OFB;
            blockSize = parseModeSize(mode, strings[4].length(), 16);
            OFBMode ofbMode = new OFBMode(blockSize);
            ofbMode.setCore(core);
            cipherMode = ofbMode;
        }
        else if (modeUpperCase.equals(strings[5]))
        {
            modeId = MODE_CTR;
            CTRMode ctrMode = new CTRMode();
            ctrMode.setCore(core);
            cipherMode = ctrMode;
        }
        else if (modeUpperCase.equals(strings[7]))
        {
            modeId = MODE_CTS;
            CtsModeEngine ctsMode = new CtsModeEngine();
            ctsMode.setCore(core);
            cipherMode = ctsMode;
        }
        else {
            throw new NoSuchAlgorithmException(strings[12] +
                                               mode + strings[3]);
        }
    }


    /**
     * Returns maxLimit when mode has nothing after offset; otherwise reads the rest as a decimal
     * bit count and converts it to bytes. For a suffix of 64, bits is 64 and the size is 8; a
     * suffix of 12 is rejected because 12 % 8 is 4, and 256 is rejected because 32 exceeds a
     * maxLimit of 16.
     */
    private static int parseModeSize(String mode, int offset, int maxLimit)
            throws NoSuchAlgorithmException {
        int size = maxLimit;
        int modeLength = mode.length();
        if (modeLength > offset) {
            int bits;
            try {
                bits = Integer.valueOf(mode.substring(offset)).intValue();
                size = bits >> 3;    //  divide by 8
            } catch (NumberFormatException nfe) {
                throw new NoSuchAlgorithmException(strings[13] +
                                                   mode + strings[14]);
            }
            // The check comes after the shift, so it tests both the original bit count and the
            // resulting byte count.
            if ((bits % 8) != 0 || size > maxLimit) {
                throw new NoSuchAlgorithmException(strings[15] + mode);
            }
        }
        return size;
    }

    /**
     * strings[19] removes padding, strings[21] installs BlockPadding of 16, and strings[22] leaves
     * the current padding unchanged except in the two modes that cannot pad; any other name,
     * including null, is rejected.
     */
    protected void engineSetPadding(String paddingScheme)
            throws NoSuchPaddingException {
        if (paddingScheme == null) {
            throw new NoSuchPaddingException(strings[18]);
        }
        if (paddingScheme.equalsIgnoreCase(strings[19]))
            {
            padding = null;
            }
        else if (paddingScheme.equalsIgnoreCase(strings[21])) {
            padding = new BlockPadding(16);
        } else if (paddingScheme.equalsIgnoreCase(strings[22])) {
            // The test uses modeId, so engineSetMode must run before engineSetPadding for this
            // rejection to apply; the padding is cleared before the exception is thrown.
            if (cipherMode != null &&
                          (modeId == MODE_CTS || modeId == MODE_PCBC)) {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTS ?
                            strings[7] : strings[8]) +
                                              strings[20]);
            }
            // default settings will work fine
            return;
        } else {
            throw new NoSuchPaddingException(strings[17]
                                              + paddingScheme + strings[14]);
        }
    }

    /**
     * Reports 16 even when a CFB or OFB bit-size suffix made blockSize smaller.
     */
    protected int engineGetBlockSize() {
        return 16;
    }

    /**
     * Gives an upper bound for the output of the next update or doFinal. Without padding, or when
     * decrypting, it is simply buffered plus new bytes, because unpadding is done afterwards. For
     * small units it rounds up to the 16-byte boundary tracked by residue: with residue 11, 5
     * bytes give 11, 20 bytes give 20 + 16 - 9 = 27, and 27 bytes give 43, a whole extra block.
     * With 16-byte units it adds the padding's padLength.
     */
    protected int engineGetOutputSize(int inputLen) {
        int outLen = bufferedLength + inputLen;
        if (padding == null) {
            return outLen;
        } else if (decrypting) {
            return outLen; // do the unpadding in place - less buffer usage
        } else if (blockSize != 16) {
            if (outLen < residue) return residue;
            else return (outLen + 16 - ((outLen - residue) % 16));
        } else {
            outLen += padding.padLength(outLen);
            return outLen;
        }
    }

    /**
     * ECB has no IV; every other mode object is cast to FeedbackCipher, so each of them must
     * implement it.
     */
    protected byte[] engineGetIV() {
        if (modeId == MODE_ECB) {
            return null;
        }
        return (((FeedbackCipher) (cipherMode)).getIV());
    }

    /**
     * Returns null for ECB or when the mode reports no IV; otherwise wraps the IV in
     * AlgorithmParameters for algorithm strings[28] from the provider named strings[27], turning
     * lookup or init failures into RuntimeException.
     */
    protected java.security.AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algParams = null;
        byte[] iv;

        if (modeId == MODE_ECB) {
            return null;
        }
        else {
            iv = engineGetIV();
            if (iv == null) {
                return null;
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            try {
                algParams = AlgorithmParameters.getInstance(strings[28],
                                                                   strings[27]);
            }
            catch (java.security.NoSuchAlgorithmException nsae) {
                throw new RuntimeException(strings[26]);
            }
            catch (NoSuchProviderException nspe) {
                throw new RuntimeException(strings[26]);
            }
            try {
                algParams.init(ivSpec);
            }
            catch (InvalidParameterSpecException ipse) {
                throw new RuntimeException(strings[29]);
            }
        }
        return algParams;
    }


    /**
     * Key-only init. Decryption is accepted only in ECB, because for feedback modes this path
     * always makes a fresh random IV. That IV is 16 bytes drawn from random, or from a new
     * SecureRandom when random is null.
     */
    protected void engineInit(int opmode, java.security.Key key,
                                java.security.SecureRandom random)
            throws java.security.InvalidKeyException {

        // The direction is recorded before the key is checked, so a null key still leaves
        // decrypting updated.
        if (opmode == Cipher.DECRYPT_MODE
            || opmode == Cipher.UNWRAP_MODE) {
            if (modeId == MODE_ECB) {
                decrypting = true;
            }
            else {
                throw new InvalidKeyException(strings[0]);
            }
        }
        else {
            decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        // Clears carried bytes and the partial-block count so data from an earlier operation is
        // never mixed into the new one.
        bufferedLength = 0;
        residue = 16;
        if (modeId == MODE_ECB) {
            cipherMode.init(key);
            core.reset();   // Clear the residual/CV from core
        } else {
            byte[] iv = new byte[16];
            // If no random is specified, use a new SecureRandom
            random = (random == null)? new java.security.SecureRandom(): random;
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            try {
                cipherMode.init(key, ivSpec);
                core.reset();
            } catch (java.security.InvalidAlgorithmParameterException ae) {} 
        }
    }

    /**
     * Decryption needs either ECB or explicit params. ECB ignores params. Otherwise an
     * IvParameterSpec goes straight to the mode and other spec types are rejected; with no params
     * and no random, the mode gets the key alone; with a random, a 16-byte IV is drawn from it.
     * core is reset after the mode is initialized on each path.
     */
    protected void engineInit(int opmode, java.security.Key key,
                                AlgorithmParameterSpec params,
                                java.security.SecureRandom random)
            throws java.security.InvalidKeyException,
                   java.security.InvalidAlgorithmParameterException {

        if (opmode == Cipher.DECRYPT_MODE
            || opmode == Cipher.UNWRAP_MODE) {
            if (modeId == MODE_ECB || params != null) {
                decrypting = true;
            }
            else { // not ECB, decrypting and params == null
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        else {
            decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        // Same clearing as the key-only overload; this happens before any mode init, so it applies
        // even if that init then throws.
        bufferedLength = 0;
        residue = 16;
        if (modeId == MODE_ECB) {
            cipherMode.init(key);
            core.reset();
            return;
        }
        //must be CBC or PCBC or CFB or OFB or CTR or CTS
        if (params != null) {
            if (params instanceof IvParameterSpec) {
                cipherMode.init(key, (IvParameterSpec)params);
                core.reset();
            }
            else {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }
        else if (random == null) {
            cipherMode.init(key);
            core.reset();
        }
        else {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipherMode.init(key, ivSpec);
            core.reset();
        }
    }

    /**
     * Pulls an IvParameterSpec out of params and delegates; null params becomes a null spec, so
     * non-ECB decryption is then rejected by the spec overload.
     */
    protected void engineInit(int opmode, java.security.Key key,
                                java.security.AlgorithmParameters params,
                                java.security.SecureRandom random)
            throws java.security.InvalidKeyException,
                   java.security.InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = null;
        if (params != null) {
            try {
                ivSpec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }
        engineInit(opmode, key, ivSpec, random);
    }

    /**
     * Allocates engineGetOutputSize bytes, lets the offset overload fill them, then trims to the
     * count actually written; e.g. if 40 bytes are allowed for but only 32 are produced, a fresh
     * 32-byte array is returned.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] output = null;
        try {
            byte[] temp = new byte[engineGetOutputSize(inputLen)];
            int outLen = engineUpdate(input, inputOffset, inputLen,
                                      temp, 0);
            if (outLen == temp.length) {
                output = temp;
            } else {
                output = new byte[outLen];
                System.arraycopy(temp, 0, output, 0, outLen);
            }
        }
        catch (ShortBufferException shortBufferException) {}
        return output;
    }

    /**
     * Emits only whole units; the rest is kept in buffer for a later update or for doFinal.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                                 byte[] output, int outputOffset)
            throws ShortBufferException {
        // Available bytes minus holdback; when unpadding, one more 16-byte block is held back so
        // the padded last block always reaches doFinal. The total is then rounded down to a
        // multiple of blockSize: with 16-byte units, no holdback and 10 buffered plus 30 new
        // bytes, 40 becomes 32, and 8 bytes stay buffered.
        int outLen = bufferedLength + inputLen - holdback;
        if ((padding != null) && decrypting) {
            outLen -= 16; // make sure the padding can always be removed
        }
        outLen = (outLen > 0)? outLen - (outLen % blockSize) : 0;
        if ((output == null) || (output.length - outputOffset < outLen)) {
            throw new ShortBufferException(strings[24]
                                                       + outLen + strings[23]);
        }
        if (outLen != 0) {
            byte[] temp = new byte[outLen];
            // defend against unbalanced buffered and input
            int inputPortion = outLen - bufferedLength;
            int bufferPortion = bufferedLength;
            // Buffered bytes can exceed outLen: with holdback 17, 17 buffered and 16 new bytes
            // give outLen 16, so 16 buffered bytes are processed, 1 stays buffered and all 16 new
            // bytes are added after it.
            if (inputPortion < 0) {
                inputPortion = 0;
                bufferPortion = outLen;
            }
            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, temp, 0, bufferPortion);
            }
            if (inputPortion > 0) {
                System.arraycopy(input, inputOffset,
                                 temp, bufferPortion, inputPortion);
            }
            try {
                if (decrypting) {
                    cipherMode.decrypt(temp, 0, outLen, output, outputOffset);
                } else {
                    cipherMode.encrypt(temp, 0, outLen, output, outputOffset);
                }
            } catch (IllegalBlockSizeException illegalBlockSizeException) {
                // this can't happen
            }
            // Tracks the distance to the next 16-byte boundary for small units: from residue 16, 5
            // bytes leave 11, then 20 more bytes give 16 - (9 % 16) = 7, since 25 bytes have been
            // processed and the boundary is at 32.
            if (blockSize != 16) {
                if (outLen < residue) residue -= outLen;
                else residue = (16 - ((outLen - residue) % 16));
            }
            // Advances past consumed input and output, then moves any still-buffered bytes to the
            // front of buffer so it stays packed from index 0.
            inputLen -= inputPortion;
            inputOffset += inputPortion;
            outputOffset += outLen;
            bufferedLength -= bufferPortion;
            if (bufferedLength > 0) {
                System.arraycopy(buffer, bufferPortion,
                                 buffer, 0, bufferedLength);
            }
        }
        // Leftover input goes after the bytes already buffered, and bufferedLength grows by the
        // same amount.
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset,
                             buffer, bufferedLength, inputLen);
        }
        bufferedLength += inputLen;
        return (outLen < 0)? 0 : outLen;
    }

    /**
     * Allocates engineGetOutputSize bytes and returns a shorter copy when fewer are written, as
     * after padding is removed.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                           int inputLen)
            throws IllegalBlockSizeException,
                   BadPaddingException {
        byte[] output = null;
        try {
            byte[] temp = new byte[engineGetOutputSize(inputLen)];
            int outLen = engineDoFinal(input, inputOffset, inputLen,
                                       temp, 0);
            if (outLen < temp.length) {
                output = new byte[outLen];
                if (outLen != 0) System.arraycopy(temp,0,output,0,outLen);
            } else {
                output = temp;
            }
        }
        catch (ShortBufferException shortBufferException) {}
        return output;
    }

    /**
     * Processes buffered plus new bytes in one final pass, adding padding on encrypt or removing
     * it on decrypt, then clears the carried state.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                  byte[] output, int outputOffset)
            throws ShortBufferException,
                   IllegalBlockSizeException,
                   BadPaddingException {
        int outLen = bufferedLength + inputLen;
        int residLen = 0;
        // For small units the pad length is the distance to the next 16-byte boundary: from
        // residue 16 with 5 total bytes, residue and residLen both become 11. With 16-byte units
        // the padding object supplies the length.
        if (blockSize != 16) {
            if (outLen < residue) residue -= outLen;
            else residue = (16 - ((outLen - residue) % 16));
            residLen = residue;
        }
        else if (padding != null) {
            residLen = padding.padLength(outLen);
        }

        // Only the small-unit branch changes residue, so this rejects decryption with padding when
        // the total is not on a 16-byte boundary; with 16-byte units residue stays 16 and the
        // check never fires.
        if ((residue > 0) && (residue != 16 && padding != null) &&
                                                decrypting) {
            throw new IllegalBlockSizeException(strings[32]);
        }
        // Encrypting with padding grows the output by the pad length.
        if ((!decrypting) && (padding != null)) {
            outLen += residLen;
        }
        // A null output is always rejected; a short output is rejected here except when unpadding,
        // where the final length is only known later and is checked then.
        if ((output == null)
                || (output.length - outputOffset < outLen)
                && !(decrypting && padding != null)) { // special case
            throw new ShortBufferException(strings[34]
                                           + (output.length - outputOffset)
                                           + strings[31]
                                           + outLen + strings[30]);
        }
        // In the case where output space is to much, we
        // have to handle unpadding in place.  Otherwise, we
        // will need to create a separate buffer.
        int actualOutputLen = outLen;

        byte[] unPad = null;
        // Encrypt with padding: buffered bytes, new input and the pad are laid out in one array
        // and processed together. If padLength gives 12 for 20 bytes, temp is 32 bytes with the
        // pad written from offset 20.
        if ((padding != null) && (!decrypting)) {
            byte[] temp = new byte[outLen];
            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, temp, 0, bufferedLength);
            }
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset,
                                 temp, bufferedLength, inputLen);
            }
            padding.padWithLen(temp, outLen - residLen, residLen);
            actualOutputLen = cryptBlocks(temp, 0, output, outputOffset,
                                          outLen);
        } else {
            // Without padding the result goes straight into output; when unpadding it goes into
            // unPad first so padding can be checked before anything is copied to the caller.
            byte[] temp2 = output;
            int temp2Offset = outputOffset;
            if (padding != null) {
                unPad = new byte[outLen];
                temp2 = unPad;
                temp2Offset = 0;
            }
            // With nothing buffered, input is processed in place without an extra copy.
            if (bufferedLength == 0) {
                actualOutputLen = cryptBlocks(input, inputOffset, temp2,
                                            temp2Offset, inputLen);
            }
            else {
                byte[] temp = new byte[outLen];
                System.arraycopy(buffer, 0, temp, 0, bufferedLength);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, temp,
                                     bufferedLength, inputLen);
                }
                actualOutputLen = cryptBlocks(temp, 0, temp2, temp2Offset, outLen);
            }
        }
        // unpad returns the length of the data left, with a negative value meaning the padding did
        // not check out; the result is copied only after confirming that it fits in output.
        if (decrypting && padding != null) {
            int newOutputLen = padding.unpad(unPad, 0, actualOutputLen);
            if (newOutputLen < 0) {
                throw new BadPaddingException(strings[33]);
            } else {
                if (output.length - outputOffset >= newOutputLen) {
                    actualOutputLen = newOutputLen;
                    // We copy the unpadded output from temp (unPad) into
                    // output
                    for (int i = 0; i < actualOutputLen; i++) {
                        output[outputOffset + i] = unPad[i];
                    }
                } else {
                    throw new ShortBufferException(strings[34]
                                      + (output.length - outputOffset)
                                      + strings[31]
                                      + newOutputLen
                                      + strings[30]);

                }
            }
        }
        // Clears carried bytes and the boundary count, and resets feedback modes through
        // FeedbackCipher, so the next operation starts without carried state.
        bufferedLength = 0;
        residue = 16;
        if (modeId != MODE_ECB) {
            ((FeedbackCipher) (cipherMode)).reset();
        }
        return actualOutputLen;
    }

    /**
     * Runs the mode's final encrypt or decrypt over len bytes and returns len, or 0 for null or
     * empty input. Modes other than MODE_CFB, MODE_OFB, MODE_CTS and MODE_PCBC need len to be a
     * multiple of blockSize, and the message chosen depends on whether padding is set.
     */
    private int cryptBlocks(byte[] lin, int offset, byte[] lout, int outOff,
                            int len)
            throws IllegalBlockSizeException {
        if (lin == null || len == 0) {
            // not enough to do anything
            return 0;
        }

        // Make sure that blocks are full size if needed
        if ((modeId != MODE_CFB) && (modeId != MODE_OFB) &&
            (modeId != MODE_CTS) && (modeId != MODE_PCBC) &&
            (len % blockSize != 0))
        {
            if (padding != null) {
                throw new IllegalBlockSizeException(strings[37]
                    + blockSize + strings[35]);
            } else {
                throw new IllegalBlockSizeException(strings[36]
                    + blockSize + strings[35]);
            }
        }

        if (decrypting) {
            cipherMode.decryptFinal(lin, offset, len, lout, outOff);
        } else {
            cipherMode.encryptFinal(lin, offset, len, lout, outOff);
        }
        return len;
    }

    /**
     * Encrypts the key's encoding in a single doFinal; a key with a null or empty encoding is
     * rejected with InvalidKeyException.
     */
    protected byte[] engineWrap(java.security.Key key)
            throws IllegalBlockSizeException,
                   InvalidKeyException {
        byte[] keyVal = null;
        byte[] out = null;
        try {
            keyVal = key.getEncoded();
            if (keyVal == null || keyVal.length == 0) {
                // Not encodable!
                throw new InvalidKeyException(strings[16]);
            }
            out = engineDoFinal(keyVal, 0, keyVal.length);
        }
        catch (BadPaddingException e) {}
        return out;
    }

    /**
     * Decrypts wrappedKey in a single doFinal, turning padding or block-size failures into
     * InvalidKeyException, then rebuilds a key through ConstructKeys according to wrappedKeyType.
     */
    protected java.security.Key engineUnwrap(byte[] wrappedKey,
                                               String wrappedKeyAlgorithm,
                                               int wrappedKeyType)
            throws InvalidKeyException,
                   NoSuchAlgorithmException {
        Key rv = null;
        byte[] keyValue;
        try {
            keyValue = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();
        }

        // A type other than the three handled leaves rv null, so null is returned.
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                rv = ConstructKeys.makeSecretKey(keyValue,
                                                   wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                rv = ConstructKeys.decodePrivateKey(keyValue,
                                                      wrappedKeyAlgorithm);
                // rv will be null if the key could no be decoded.
                break;
            case Cipher.PUBLIC_KEY:
                rv = ConstructKeys.decodePublicKey(keyValue,
                                                     wrappedKeyAlgorithm);
                // rv will be null if the key could no be decoded.
                break;
        }
        return rv;
    }

    /**
     * Reports the key size in bits from the length of its encoding, e.g. 24 bytes gives 192, once
     * AesCore.isValidKeyLength accepts that length; other lengths throw InvalidKeyException.
     */
    protected int engineGetKeySize(java.security.Key key)
            throws InvalidKeyException {
        byte[] encoding = key.getEncoded();
        if (!AesCore.isValidKeyLength(encoding.length)) {
            throw new InvalidKeyException(strings[38]
                                         + encoding.length + strings[35]);
        }
        return 8 * encoding.length;
    }

}
