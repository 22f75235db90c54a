/*
 * Wraps a block cipher engine with a 16-byte block in a chosen BlockMode and exposes it as a
 * cipher service provider. The mode is EcbMode by default; a constructor or engineSetMode can pick
 * CbcMode, CfbMode, OfbMode, CtrMode or PcbcMode instead, and records the choice in modeId, which
 * later calls check to decide whether an IV exists and how init proceeds. engineUpdate processes
 * only whole blocks and keeps the leftover tail in a small internal buffer. engineDoFinal joins
 * that tail with the last input, runs the mode's final step and resets feedback state. Key wrap
 * and unwrap reuse doFinal on encoded key bytes.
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

public final class Mars
extends CipherSpi
implements BlockCipher {
    /**
     * Holds input bytes not yet processed between update calls; valid data always starts at index
     * 0 and spans bufferedLength bytes.
     */
    private byte[] buffer = null;
    /**
     * Unit that update rounds down to: 16, or the smaller segment size parsed for CfbMode and
     * OfbMode.
     */
    private int blockSize = 0;
    private int bufferedLength = 0;
    /**
     * Bytes engineUpdate keeps back from processing; subtracted from the processable length before
     * rounding to blocks.
     */
    private int holdBack = 0;
    private Padding padding = null;
    private BlockMode cipherMode = null;
    /**
     * Selects the branches in init, IV and final handling; NONE_MODE means ECB with no IV.
     */
    private int modeId = NONE_MODE;
    private boolean decrypting = false;
    private static final int NONE_MODE = 0;
    private static final int CBC_MODE = 1;
    private static final int CFB_MODE = 2;
    private static final int OFB_MODE = 3;
    private static final int CTR_MODE = 4;
    private static final int PCBC_MODE = 5;
    private static final int EXTRA_MODE = 6;
    /**
     * Engine instance handed to whichever BlockMode is built, so every mode runs over the same
     * engine.
     */
    private BlockMode defaultCipher;
    private static boolean initialized;
    /**
     * Message and name table filled once by the static block and read by fixed index.
     */
    private static final String[] strings;

    /**
     * Builds an ECB cipher over a fresh engine with a 16-byte block and a 32-byte carry buffer,
     * after the provider's isAllowed check for this class.
     */
    public Mars() {
        if (!IBMJCE.isAllowed(this.getClass())) {
            throw new SecurityException(strings[16]);
        }
        try {
            this.initDefaultCipher();
            this.blockSize = 16;
            this.buffer = new byte[32];
            this.modeId = NONE_MODE;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCipher(this.defaultCipher);
            this.cipherMode = ecbMode;
        }
        catch (NoSuchAlgorithmException e) {
            // empty catch block
        }
    }

    /**
     * Matching the name at strings[17], ignoring case, gives ECB directly; engineSetMode returns
     * without building a mode for that name, so this branch is what installs EcbMode. The padding
     * name is checked last, after the mode is set.
     */
    public Mars(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isAllowed(this.getClass())) {
            throw new SecurityException(strings[16]);
        }
        this.initDefaultCipher();
        this.blockSize = 16;
        this.buffer = new byte[32];
        if (mode.equalsIgnoreCase(strings[17])) {
            this.modeId = NONE_MODE;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCipher(this.defaultCipher);
            this.cipherMode = ecbMode;
        } else {
            this.engineSetMode(mode);
        }
        this.engineSetPadding(padding);
    }

    private void initDefaultCipher() {
        this.defaultCipher = new MarsEngine();
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[19]);
        }
        // Upper-cases with a fixed English locale so matching does not depend on the default
        // locale's case rules.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);
        if (upperMode.equals(strings[17])) {
            return;
        }
        if (upperMode.equals(strings[23])) {
            this.modeId = CBC_MODE;
            CbcMode cbcMode = new CbcMode();
            cbcMode.setCipher(this.defaultCipher);
            this.cipherMode = cbcMode;
        } else if (upperMode.startsWith(strings[22])) {
            this.modeId = CFB_MODE;
            // The characters after the prefix give the segment size in bits; with no suffix the
            // block stays 16 bytes.
            this.blockSize = Mars.parseKeySize(mode, strings[22].length(), 16);
            CfbMode cfbMode = new CfbMode(this.blockSize);
            cfbMode.setCipher(this.defaultCipher);
            this.cipherMode = cfbMode;
        } else if (upperMode.startsWith(strings[21])) {
            this.modeId = OFB_MODE;
            this.blockSize = Mars.parseKeySize(mode, strings[21].length(), 16);
            OfbMode ofbMode = new OfbMode(this.blockSize);
            ofbMode.setCipher(this.defaultCipher);
            this.cipherMode = ofbMode;
        } else if (upperMode.equals(strings[25])) {
            this.modeId = CTR_MODE;
            CtrMode ctrMode = new CtrMode();
            ctrMode.setCipher(this.defaultCipher);
            this.cipherMode = ctrMode;
        } else if (upperMode.equals(strings[24])) {
            this.modeId = PCBC_MODE;
            this.cipherMode = new PcbcMode(this.defaultCipher);
        } else {
            throw new NoSuchAlgorithmException(strings[18] + mode + strings[20]);
        }
    }

    /**
     * Turns a decimal bit count after startIdx into bytes, or returns defaultKeySize when nothing
     * follows the prefix. For example, a suffix of 64 gives 8; 12 gives 1, but 1*8 is not 12, so
     * it throws; 256 gives 32, which exceeds 16, so it throws; a non-numeric suffix throws as
     * well.
     */
    private static int parseKeySize(String mode, int startIdx, int defaultKeySize) throws NoSuchAlgorithmException {
        int keySize = defaultKeySize;
        if (mode.length() > startIdx) {
            int numberOfBits;
            try {
                numberOfBits = Integer.valueOf(mode.substring(startIdx));
                keySize = numberOfBits >> 3;
            }
            catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[13] + mode + strings[15]);
            }
            if (keySize * 8 != numberOfBits || keySize > defaultKeySize) {
                throw new NoSuchAlgorithmException(strings[14] + mode);
            }
        }
        return keySize;
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase(strings[27])) {
            throw new NoSuchPaddingException(strings[26]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // Always 16, even when CFB or OFB runs on a smaller segment.
        return 16;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Output equals buffered plus new bytes, since no padding is added; doFinal demands
        // exactly this much room.
        return this.bufferedLength + inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        // ECB has no IV; every other mode reads it from its FeedbackCipher view.
        if (this.modeId == NONE_MODE) {
            return null;
        }
        return ((FeedbackCipher)this.cipherMode).getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (this.modeId == NONE_MODE) {
            return null;
        }
        byte[] iv = this.engineGetIV();
        if (iv == null) {
            return null;
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            params = AlgorithmParameters.getInstance(strings[8], strings[6]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[9]);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[9]);
        }
        try {
            params.init(ivSpec);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[7]);
        }
        return params;
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.modeId == NONE_MODE) {
                this.decrypting = true;
            } else {
                throw new InvalidKeyException(strings[1]);
            }
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        // Drops bytes buffered by an earlier operation so they do not prefix the new stream.
        this.bufferedLength = 0;
        if (this.modeId == NONE_MODE) {
            this.cipherMode.init(key);
            return;
        }
        if (this.modeId == PCBC_MODE) {
            this.decrypting = false;
        }
        byte[] iv = new byte[16];
        // Uses the caller's random source when given, otherwise a new SecureRandom.
        java.security.SecureRandom ivRandom = random != null ? random : new java.security.SecureRandom();
        ivRandom.nextBytes(iv);
        IvParameterSpec ivps = new IvParameterSpec(iv);
        try {
            this.cipherMode.init(key, ivps);
        }
        catch (InvalidAlgorithmParameterException e) {
            // empty catch block
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.modeId == NONE_MODE || params != null) {
                this.decrypting = true;
            } else {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        }
        this.bufferedLength = 0;
        if (this.modeId == NONE_MODE) {
            this.cipherMode.init(key);
            return;
        }
        if (this.modeId == PCBC_MODE) {
            this.decrypting = false;
        }
        if (params != null) {
            if (params instanceof IvParameterSpec) {
                this.cipherMode.init(key, (IvParameterSpec)params);
            } else {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        } else if (random == null) {
            this.cipherMode.init(key);
        } else {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            IvParameterSpec ivps = new IvParameterSpec(iv);
            this.cipherMode.init(key, ivps);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivs = null;
        if (params != null) {
            try {
                ivs = params.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        this.engineInit(opmode, key, ivs, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        int outLen;
        byte[] outBuffer = null;
        byte[] ret = null;
        try {
            int maxOutLen = this.engineGetOutputSize(inputLen);
            outBuffer = new byte[maxOutLen];
            outLen = this.engineUpdate(input, inputOffset, inputLen, outBuffer, 0);
            if (outLen == outBuffer.length) {
                ret = outBuffer;
            } else {
                ret = new byte[outLen];
                System.arraycopy(outBuffer, 0, ret, 0, outLen);
            }
        }
        catch (ShortBufferException e) {
            // empty catch block
        }
        return ret;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        int disposableLen = this.bufferedLength + inputLen - this.holdBack;
        if (this.padding != null && this.decrypting) {
            disposableLen -= 16;
        }
        int processLen = disposableLen > 0 ? disposableLen - disposableLen % this.blockSize : 0;
        // Checked before any state changes, so a ShortBufferException leaves the buffer as it was.
        if (output == null || output.length - outputOffset < processLen) {
            throw new ShortBufferException(strings[11] + processLen + strings[10]);
        }
        int bytesFromInput;
        if (processLen != 0) {
            byte[] block = new byte[processLen];
            int bytesFromInternalArray = 0;
            int bytesFromInputArray = processLen - this.bufferedLength;
            // Fewer bytes to process than are buffered: take them all from the buffer and none
            // from the input.
            if (bytesFromInputArray < 0) {
                bytesFromInputArray = 0;
                bytesFromInternalArray = processLen;
            } else {
                bytesFromInternalArray = this.bufferedLength;
            }
            if (this.bufferedLength != 0) {
                System.arraycopy(this.buffer, 0, block, 0, bytesFromInternalArray);
            }
            if (bytesFromInputArray > 0) {
                System.arraycopy(input, inputOffset, block, bytesFromInternalArray, bytesFromInputArray);
            }
            try {
                if (this.decrypting) {
                    this.cipherMode.decrypt(block, 0, processLen, output, outputOffset);
                } else {
                    this.cipherMode.encrypt(block, 0, processLen, output, outputOffset);
                }
            }
            catch (IllegalBlockSizeException ibsw) {
                // empty catch block
            }
            bytesFromInput = inputLen - bytesFromInputArray;
            inputOffset += bytesFromInputArray;
            outputOffset += processLen;
            // Shifts the unconsumed buffer bytes down so valid data again starts at index 0.
            this.bufferedLength -= bytesFromInternalArray;
            if (this.bufferedLength > 0) {
                System.arraycopy(this.buffer, bytesFromInternalArray, this.buffer, 0, this.bufferedLength);
            }
        } else {
            bytesFromInput = inputLen;
        }
        if (bytesFromInput > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, bytesFromInput);
        }
        this.bufferedLength += bytesFromInput;
        return processLen < 0 ? 0 : processLen;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] outBuffer;
        byte[] ret = null;
        try {
            int outLen;
            outBuffer = new byte[this.engineGetOutputSize(inputLen)];
            outLen = this.engineDoFinal(input, inputOffset, inputLen, outBuffer, 0);
            if (outLen < outBuffer.length) {
                ret = new byte[outLen];
                if (outLen != 0) {
                    System.arraycopy(outBuffer, 0, ret, 0, outLen);
                }
            } else {
                ret = outBuffer;
            }
        }
        catch (ShortBufferException shortBufferException) {
            // empty catch block
        }
        return ret;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int requiredOutputLen = this.bufferedLength + inputLen;
        if (output == null || output.length - outputOffset < requiredOutputLen) {
            throw new ShortBufferException(strings[5]);
        }
        int ret = 0;
        byte[] inputData = null;
        int inputDataOffset = 0;
        if (this.bufferedLength == 0) {
            inputData = input;
            inputDataOffset = inputOffset;
            requiredOutputLen = inputLen;
        } else {
            inputData = new byte[requiredOutputLen];
            System.arraycopy(this.buffer, 0, inputData, 0, this.bufferedLength);
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, inputData, this.bufferedLength, inputLen);
            }
        }
        ret = this.processBlocks(inputData, inputDataOffset, output, outputOffset, requiredOutputLen);
        // Reached only if processBlocks did not throw; on IllegalBlockSizeException the buffered
        // bytes are kept.
        this.bufferedLength = 0;
        // Feedback modes are reset after each final call, so the next operation does not continue
        // the previous chain.
        if (this.modeId != NONE_MODE) {
            ((FeedbackCipher)this.cipherMode).reset();
        }
        return ret;
    }

    /**
     * Runs the mode's final step over len bytes and reports len as the output count, since these
     * modes emit one byte per input byte. Null input or zero length returns 0 without calling the
     * mode. CFB, OFB, CTR and PCBC take any length. ECB and CBC need a multiple of blockSize; for
     * example, 20 bytes gives a remainder of 4 and throws.
     */
    private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int len) throws IllegalBlockSizeException {
        if (input == null || len == 0) {
            return 0;
        }
        if (!(this.modeId == CFB_MODE || this.modeId == OFB_MODE || this.modeId == CTR_MODE || this.modeId == PCBC_MODE || len % this.blockSize == 0 || this.modeId == EXTRA_MODE)) {
            throw new IllegalBlockSizeException(strings[4] + this.blockSize + strings[3]);
        }
        if (this.decrypting) {
            this.cipherMode.decryptFinal(input, inputOffset, len, output, outputOffset);
        } else {
            this.cipherMode.encryptFinal(input, inputOffset, len, output, outputOffset);
        }
        return len;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
                throw new InvalidKeyException(strings[12]);
            }
            wrappedKey = this.engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            // empty catch block
        }
        return wrappedKey;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key unwrappedKey = null;
        byte[] encodedKey = null;
        try {
            encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY: {
                unwrappedKey = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.SECRET_KEY: {
                unwrappedKey = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
            }
        }
        return unwrappedKey;
    }

    static {
        // message table, stored XOR-encoded
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with one of five masks picked by its position mod 5, and the
        // result is interned into the table.
        String[] decoded = new String[28];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 109;
                        break;
                    }
                    case 1: {
                        mask = 3;
                        break;
                    }
                    case 2: {
                        mask = 69;
                        break;
                    }
                    case 3: {
                        mask = 125;
                        break;
                    }
                    default: {
                        mask = 4;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        initialized = false;
    }
}
