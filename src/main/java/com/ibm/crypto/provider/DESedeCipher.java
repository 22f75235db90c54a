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

/**
 * The Triple DES (DESede) block cipher with selectable feedback modes and
 * padding.
 * <p>
 * If modes requiring IVs are used without an IV being explicitly provided, then
 * a random IV is created on the encrypt engine initialization.
 */
public final class DESedeCipher extends CipherSpi implements CipherEngine {
    /** The internal buffer to retain blocks until request lengths are met */
    private byte[] buffer = null;

    /**
     * The size of an individual block. This size can vary according to the mode
     * used.
     */
    private int blockSize = 0;

    /** Current buffer length */
    private int bufferedCount = 0;

    /**
     * The "holdback" count for engine access methods which determines how much
     * data to hold back from processing
     */
    private int holdback = 0;

    /**
     * The bytes left to complete the current 8 byte block when the mode works
     * with a block size other than 8
     */
    private int residualCount = 8;

    /** The padding which is used by the cipher */
    private Padding padding = null;

    /** The mode engine provider used to process blocks in the current mode */
    private BlockMode modeEngine = null;

    /** The mode identifier */
    protected int modeId;

    /** True when the cipher engine is decrypting */
    private boolean decrypting = false;

    /** Internal values for the different modes */
    protected static final int MODE_NONE = 0;

    protected static final int MODE_CBC = 1;

    protected static final int MODE_CFB = 2;

    protected static final int MODE_OFB = 3;

    protected static final int MODE_CTR = 4;

    protected static final int MODE_CTS = 5;

    private static final int MODE_PCBC = 6;

    /** The required cipher core */
    protected DESedeCore core;

    /* ***************************************************************************
     * Constructor Methods
     * ***************************************************************************/
    /**
     * Default constructor for this class is a DESede cipher with no mode and
     * the default padding.
     */
    public DESedeCipher() {
        super();

        // Catch security violation
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[11]);
        }

        // Set the defaults
        try {
            // Instantiate the cipher engine and set block size
            createCore();
            blockSize = 8;

            // Force the working buffer up to 16 bytes
            buffer = new byte[16];

            // Set the mode engine
            modeId = MODE_NONE;
            EcbMode twk = new EcbMode();
            twk.setCipher(core);
            modeEngine = twk;

            // Set the default padding
            padding = new PkcsPadding();
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Create a cipher with modes and padding.
     * 
     * @param mode
     *            A valid mode for the Cipher type.
     * @param padding
     *            A valid padding to use.
     * @exception NoSuchAlgorithmException
     *                If no such algorithm is available.
     * @exception NoSuchPaddingException
     *                If the requested padding is not supported by the class.
     */
    public DESedeCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super();

        // Catch security violation
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[11]);
        }

        createCore();
        blockSize = 8;

        // Create the working buffer
        buffer = new byte[16];

        // Set the mode. This will also initialize the modeEngine
        if (mode.equalsIgnoreCase(strings[30])) {
            modeId = MODE_NONE;
            EcbMode twk = new EcbMode();
            twk.setCipher(core);
            modeEngine = twk;
        } else {
            engineSetMode(mode);
        }

        // Set the padding
        if (padding.equalsIgnoreCase(strings[32])) {
            this.padding = new PkcsPadding();
        } else {
            engineSetPadding(padding);
        }
    }

    /* ***************************************************************************
     * Class Utility Methods.
     * ***************************************************************************/

    /**
     * Set the cipher core.
     */
    protected void createCore() {
        core = new DESedeCore();
    }

    /**
     * Set the mode to be used by the cipher engine. The mode name is not case
     * sensitive.
     * 
     * @param mode
     *            A valid cipher mode.
     * @exception NoSuchAlgorithmException
     *                If the mode is not supported by the cipher.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Test the null condition
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[26]);
        }

        // Get the upper case string and test for a valid mode
        String text = mode.toUpperCase(Locale.ENGLISH);

        // The default mode needs no change
        if (text.equals(strings[30])) {
            return;
        }

        // Test the specified mode to see if it is supported
        if (text.equals(strings[24])) {
            // Set the correct mode engine
            modeId = MODE_CBC;
            CbcMode twk = new CbcMode();
            twk.setCipher(core);
            modeEngine = twk;
        } else if (text.equals(strings[28])) {
            // Set the correct mode engine
            modeId = MODE_PCBC;
            modeEngine = new PcbcMode(core);

            // Set holdback for this mode
            holdback = 9;
            padding = null;
        } else if (text.startsWith(strings[31])) {
            // Set the correct mode engine
            modeId = MODE_CFB;
            blockSize = parseBitCount(mode, strings[31].length(), 8);
            CfbMode twk = new CfbMode(blockSize);
            twk.setCipher(core);
            modeEngine = twk;
        } else if (text.startsWith(strings[27])) {
            // Set the correct mode engine
            modeId = MODE_OFB;
            blockSize = parseBitCount(mode, strings[27].length(), 8);
            OfbMode twk = new OfbMode(blockSize);
            twk.setCipher(core);
            modeEngine = twk;
        } else if (text.equals(strings[22])) {
            // Set the correct mode engine
            modeId = MODE_CTR;
            CtrMode twk = new CtrMode();
            twk.setCipher(core);
            modeEngine = twk;
        } else if (text.equals(strings[29])) {

            // Set the correct mode engine
            modeId = MODE_CTS;
            CtsModeEngine twk = new CtsModeEngine();
            twk.setCipher(core);
            modeEngine = twk;
        } else {
            throw new NoSuchAlgorithmException(strings[23] + mode + strings[25]);
        }
    }

    /**
     * Convert the bit count for a number.
     * 
     * @param str
     *            The string containing the bit count specification.
     * @param idx
     *            The index into the string which starts the count.
     * @param dflt
     *            The default block size to use for this mode.
     * @return The block size in bytes.
     * @exception NoSuchAlgorithmException
     *                If the mode is not supported by the cipher.
     */
    private static int parseBitCount(String str, int idx, int dflt) throws NoSuchAlgorithmException {
        int val = dflt;
        if (str.length() > idx) {
            int bits;
            /* Get value if there is one */
            try
            {
                bits = (Integer.valueOf(str.substring(idx))).intValue();
                val = bits >> 3; /* Convert to bytes */
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[17] + str + strings[18]);
            }

            /* Check mode string */
            if ((bits % 8) != 0 || val > dflt) {
                throw new NoSuchAlgorithmException(strings[16] + str);
            }
        }
        return val;
    }

    /**
     * Set a padding mechanism for this mechanism.
     * 
     * @param pad
     *            The padding to be used.
     * @exception NoSuchPaddingException
     *                If the padding is not supported by the cipher.
     */
    @Override
    protected void engineSetPadding(String pad) throws NoSuchPaddingException {
        // Test to see if the padding is supported
        if (pad == null) {
            throw new NoSuchPaddingException(strings[33]);
        }

        if (pad.equalsIgnoreCase(strings[37])) {
            padding = null;
        } else if (pad.equalsIgnoreCase(strings[36])) {
            padding = new RandomBytesPadding(8);
        } else if (pad.equalsIgnoreCase(strings[32])) {
            if (modeEngine != null && (modeId == MODE_CTS || modeId == MODE_PCBC)) {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTS ? strings[29] : strings[28]) + strings[35]);
            }
            return;
        } else {
            throw new NoSuchPaddingException(strings[34] + pad + strings[18]);
        }
    }

    /**
     * Get the block size of the DESede block
     * 
     * @return The block size of this DESede cipher.
     */
    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Get the output size of the DESede result
     * 
     * @param inputLen
     *            Input count. The number of bytes to process.
     * @return the output length of the processed data.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        int retVal;

        // The possible buffer length for output
        retVal = inputLen + bufferedCount;

        // No padding, the length is as is
        if (padding == null) {
            return retVal;
        }

        // Decryption never adds padding
        if (decrypting) {
            return retVal;
        }
        if (blockSize == 8) {
            // What is the padding
            retVal += padding.padLength(retVal);
        } else {
            // Any block which is less than the block size WILL be padded.
            if (retVal < residualCount) {
                retVal = residualCount;
            } else {
                retVal += 8 - (retVal - residualCount) % 8;
            }
        }
        return retVal;
    }

    /**
     * Get the IV for a mode. This is null if there is no mode.
     * 
     * @return The IV for the current modeEngine.
     */
    @Override
    protected byte[] engineGetIV() {
        if (modeId == MODE_NONE) {
            return null;
        }
        return ((FeedbackCipher) modeEngine).getIV();
    }


    /**
     * Initialize the engine. This keys the engine and sets up the IV vector. A
     * random IV is created for modes other than the default one.
     * 
     * @param opmode
     *            The operation to be performed (encrypt/decrypt/wrap/unwrap)
     * @param key
     *            The key used to initialize the cipher.
     * @param random
     *            The source of randomness for the IV, or null for a new one.
     * @exception InvalidKeyException
     *                If the required key is not provided or the key is bad.
     */
    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        // Just set the mode state
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_NONE) {
                throw new InvalidKeyException(strings[3]);
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        // Test to see if the key has been provided.
        if (key == null) {
            throw new InvalidKeyException(strings[4]);
        }

        // Clear the buffered count
        bufferedCount = 0;
        residualCount = 8;

        //
        // Now call the underlying mode engine
        //

        // DES with no mode specified
        if (modeId == MODE_NONE) {
            // Initialize the mode engine and the cipher engine
            modeEngine.init(key);
            core.setEncryptMode(!decrypting);
            return;
        }

        // Create a random IV
        byte[] iv = new byte[8];
        java.security.SecureRandom rnd = (random == null) ? new java.security.SecureRandom() : random;
        rnd.nextBytes(iv);
        IvParameterSpec params = new IvParameterSpec(iv);
        try {
            modeEngine.init(key, params);
            core.setEncryptMode(!decrypting);
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    /**
     * Initialize the engine. This keys the engine and sets up the IV vector.
     * 
     * @param opmode
     *            The operation to be performed (encrypt/decrypt/wrap/unwrap)
     * @param key
     *            The key used to initialize the cipher.
     * @param params
     *            The parameters used to initialize the cipher.
     * @param random
     *            The source of randomness for the IV if no parameters are given.
     * @exception InvalidKeyException
     *                If the required key is not provided or the key is bad.
     * @exception InvalidAlgorithmParameterException
     *                If there is an error processing the supplied parameters.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Just set the mode state
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // For modes != MODE_NONE, the IV must be specified
            if (modeId != MODE_NONE && params == null) {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        // Test to see if the key has been provided.
        if (key == null) {
            throw new InvalidKeyException(strings[4]);
        }

        // Clear the buffered count
        bufferedCount = 0;
        residualCount = 8;

        //
        // Process the cipher state
        //

        // DES with no mode specified
        if (modeId == MODE_NONE) {
            // Initialize the mode engine and the cipher engine
            modeEngine.init(key);
            core.setEncryptMode(!decrypting);
            return;
        }

        //
        // Now process the mode state
        //
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }

            // Set the initial state and factor in the decryption
            modeEngine.init(key, (IvParameterSpec) params);
            if (modeId == MODE_CFB || modeId == MODE_OFB) {
                core.setEncryptMode(true); // Must use encrypt stream
            } else {
                core.setEncryptMode(!decrypting);
            }
        } else if (random == null) {
            modeEngine.init(key);
            if (modeId == MODE_CFB || modeId == MODE_OFB) {
                core.setEncryptMode(true); // Must use encrypt stream
            } else {
                core.setEncryptMode(!decrypting);
            }
        } else {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            params = new IvParameterSpec(iv);

            // Set the initial state and factor in the decryption
            modeEngine.init(key, (IvParameterSpec) params);
            if (modeId == MODE_CFB || modeId == MODE_OFB) {
                core.setEncryptMode(true); // Must use encrypt stream
            } else {
                core.setEncryptMode(!decrypting);
            }
        }
    }

    /**
     * Initialize the engine from algorithm parameters holding an IV.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec algParamsSpec = null;
        if (params != null) {
            try {
                algParamsSpec = (AlgorithmParameterSpec) params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
        }

        // Now process as a parameters spec.
        engineInit(opmode, key, algParamsSpec, random);
    }

    
    /* ***************************************************************************
     * Cipher engine methods.
     * ***************************************************************************/

    /**
     * Update the buffers with input data. In all cases the data is buffered to
     * hold enough data to meet the blocksize requirements of the cipher type.
     * 
     * @param input
     *            Used to supply the input source buffer.
     * @param offset
     *            Used to supply the offset into the supplied input source.
     * @param len
     *            Used to supply the length of the input buffer.
     * @return The buffer of return data from the engine. The buffer is sized
     *         exactly as required for accuracy.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int len) {
        byte[] out = null;

        // Create a temporary buffer large enough for all data
        try
        {
            byte[] tmp = new byte[engineGetOutputSize(len)];
            int count = engineUpdate(input, offset, len, tmp, 0);
            if (count == tmp.length) {
                out = tmp;
            } else {
                out = new byte[count];
                System.arraycopy(tmp, 0, out, 0, count);
            }
        } catch (ShortBufferException e) {
        }

        return out;
    }

    /**
     * Update the buffers with input data saving all output to the supplied
     * buffer for completely processed blocks. The data supplied to this method
     * is buffered and used to complete processing bulk data. It is completely
     * up to the caller to ensure that the output buffer is large enough to
     * handle all data generated from the input size requested.
     * <p>
     * The holdback count of the mode, and one block when decrypting with
     * padding, are kept in the buffer for the final step.
     * 
     * @param input
     *            Used to supply the input source buffer.
     * @param inputOffset
     *            Used to supply the offset into the supplied input source.
     * @param inputLen
     *            Used to supply the length of the input buffer.
     * @param output
     *            The buffer to place completed input blocks for processing.
     * @param outputOffset
     *            The offset into the output buffer for the return processed
     *            data.
     * @return The number of bytes placed in the output buffer.
     * @exception ShortBufferException
     *                If the output buffer is too small.
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        int neededLen = 0;

        // Calculate the amount of data to output, leaving the holdback in
        // hand.
        neededLen = bufferedCount + inputLen - holdback;
        if (padding != null && decrypting) {
            neededLen -= 8;
        }
        if (neededLen > 0) {
            neededLen -= neededLen % blockSize;
        } else {
            neededLen = 0;
        }

        // Can it be generated OK?
        if (output == null || output.length - outputOffset < neededLen) {
            throw new ShortBufferException(strings[1] + neededLen + strings[2]);
        }

        // If there is any thing to do, do it.
        if (neededLen != 0) {
            // Setup for the workspace
            byte[] work = new byte[neededLen];

            // Calculate the work buffer distribution from previous data
            // and new data
            int inCount = neededLen - bufferedCount;
            int bufCount = bufferedCount;
            if (inCount < 0) {
                inCount = 0;
                bufCount = neededLen;
            }

            // Process buffered stuff
            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, work, 0, bufCount);
            }

            // Process new stuff
            if (inCount > 0) {
                System.arraycopy(input, inputOffset, work, bufCount, inCount);
            }

            // Process the data
            try {
                if (decrypting) {
                    modeEngine.decrypt(work, 0, neededLen, output, outputOffset);
                } else {
                    modeEngine.encrypt(work, 0, neededLen, output, outputOffset);
                }
            } catch (IllegalBlockSizeException ibse) {
            }

            // Correctly adjust the residuals for next update step.
            if (blockSize != 8) {
                // Don't know if there is enough, so we must test.
                if (neededLen < residualCount) {
                    residualCount -= neededLen;
                } else {
                    residualCount = 8 - (neededLen - residualCount) % 8;
                }
            }

            // Adjust the length of data we can place in the buffer.
            inputLen -= inCount;
            inputOffset += inCount;
            outputOffset += neededLen;
            bufferedCount -= bufCount;

            // Adjust the buffer (if necessary)
            if (bufferedCount > 0) {
                System.arraycopy(buffer, bufCount, buffer, 0, bufferedCount);
            }
        }

        // Copy all the input to the internal work space
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
        }
        bufferedCount += inputLen;

        return (neededLen < 0) ? 0 : neededLen;
    }

    /**
     * Method to process the final block of data.
     * 
     * @param input
     *            The input buffer.
     * @param offset
     *            The offset into the input buffer.
     * @param len
     *            The length of data to process.
     * @return The return buffer result.
     * @exception IllegalBlockSizeException
     *                If the input block size is illegal.
     * @exception BadPaddingException
     *                If there is a bad padding encountered on input.
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;

        // Create a temporary buffer large enough for all data
        try
        {
            byte[] tmp = new byte[engineGetOutputSize(len)];
            int count = engineDoFinal(input, offset, len, tmp, 0);
            if (count < tmp.length) {
                out = new byte[count];
                if (count != 0) {
                    System.arraycopy(tmp, 0, out, 0, count);
                }
            } else {
                out = tmp;
            }
        } catch (ShortBufferException e) {
        }

        return out;
    }

    /**
     * Close out the process session by completing the data in the buffers and
     * placing the output into the result buffer.
     * <p>
     * This method will handle the correct size and offsets of the input and
     * output buffers.
     * 
     * @param input
     *            The input buffer
     * @param inputOffset
     *            The offset into the input buffer.
     * @param inputLen
     *            The length of data to process.
     * @param output
     *            The output buffer where the data is placed.
     * @param outputOffset
     *            The offset into the output buffer.
     * @return The number of bytes placed in the output buffer
     * @exception IllegalBlockSizeException
     *                If the input block size is illegal.
     * @exception ShortBufferException
     *                If the output buffer is too small to hold the result.
     * @exception BadPaddingException
     *                If there is a bad padding encountered on input.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int complete = 0;
        int neededLen = bufferedCount + inputLen;
        int outputLen = neededLen;
        int tmpLen = 0;

        // Set the residual information for modes with a partial block size
        if (blockSize != 8) {
            // Don't know if there is enough, so we must test.
            if (neededLen < residualCount) {
                residualCount -= neededLen;
            } else {
                residualCount = 8 - (neededLen - residualCount) % 8;
            }
            tmpLen = residualCount;
        } else if (padding != null) {
            // If we are padding make sure the destination is capable of handling
            // the new length
            tmpLen = padding.padLength(neededLen);
        }
        if (residualCount > 0 && residualCount != 8 && padding != null && decrypting) {
            throw new IllegalBlockSizeException(strings[10]);
        }

        // Encrypting with padding grows the output by the padding length
        if (!decrypting && padding != null) {
            outputLen += tmpLen;
        }

        // When decrypting with padding, the output size is checked after
        // unpadding
        if (output == null || (output.length - outputOffset < outputLen && (!decrypting || padding == null))) {
            throw new ShortBufferException(strings[7] + (output.length - outputOffset) + strings[9] + outputLen + strings[8]);
        }

        byte[] pInput = null;
        byte[] pOutput = null;

        // Setup the input buffer if encrypting and a padding is needed
        if (padding != null && !decrypting) {
            // Setup for the workspace
            pInput = new byte[outputLen];

            // Process buffered stuff
            if (bufferedCount != 0) {
                System.arraycopy(buffer, 0, pInput, 0, bufferedCount);
            }

            // Process new stuff
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, pInput, bufferedCount, inputLen);
            }

            // Pad the block and encrypt the block
            padding.padWithLen(pInput, neededLen, tmpLen);
            complete = cryptBlocks(pInput, 0, output, outputOffset, outputLen);
        } else {
            // Setup the work and output buffers
            pInput = input;
            int pInputOffset = inputOffset;
            pOutput = output;
            int pOutputOffset = outputOffset;

            // If decrypting with padding, work in a separate output buffer
            if (padding != null) {
                pOutput = new byte[neededLen];
                pOutputOffset = 0;
            }

            // Perform the block processing - simple if no buffered data
            if (bufferedCount == 0) {
                complete = cryptBlocks(pInput, pInputOffset, pOutput, pOutputOffset, inputLen);
            } else {
                // Mode requiring buffered data
                pInput = new byte[neededLen];
                System.arraycopy(buffer, 0, pInput, 0, bufferedCount);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, pInput, bufferedCount, inputLen);
                }
                pInputOffset = 0;
                complete = cryptBlocks(pInput, pInputOffset, pOutput, pOutputOffset, neededLen);
            }

            // If decrypting, copy the Output to the final Output buffer
            // stripping any padding
            if (decrypting && padding != null) {
                int tmp = padding.unpad(pOutput, 0, complete);
                if (tmp < 0) {
                    throw new BadPaddingException(strings[6]);
                }
                complete = tmp;
                if (output.length - outputOffset < complete) {
                    throw new ShortBufferException(strings[7] + (output.length - outputOffset) + strings[9] + complete + strings[8]);
                }
                for (int i = 0; i < complete; i++) {
                    output[outputOffset + i] = pOutput[i];
                }
            }
        }

        // Reset all vestigial state data
        bufferedCount = 0;
        residualCount = 8;
        if (modeId != MODE_NONE) {
            ((FeedbackCipher) modeEngine).reset();
        }

        return complete;
    }

    /**
     * Method to process a set of blocks.
     * 
     * @param input
     *            The input buffer.
     * @param offset
     *            The offset into the input buffer.
     * @param output
     *            The buffer for result data.
     * @param outputOffset
     *            The offset into the output buffer.
     * @param len
     *            The length of data to process. This length need not be a
     *            multiple of the block size for the CFB, OFB, CTS and PCBC
     *            modes.
     * @return The number of bytes placed in the buffer.
     * @exception IllegalBlockSizeException
     *                If the input length is not a multiple of the block size.
     */
    private int cryptBlocks(byte[] input, int offset, byte[] output, int outputOffset, int len) throws IllegalBlockSizeException {
        // Nothing to do here
        if (input == null || len == 0) {
            return 0;
        }

        // Whole blocks are required except in the CFB, OFB, CTR, CTS and PCBC modes
        if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_CTS && modeId != MODE_PCBC) {

            // Trap for a messed up block size for the request
            if (len % blockSize != 0) {
                if (padding != null) {
                    throw new IllegalBlockSizeException(strings[19] + blockSize + strings[21]);
                }
                throw new IllegalBlockSizeException(strings[20] + blockSize + strings[21]);
            }
        }
        if (decrypting) {
            modeEngine.decryptFinal(input, offset, len, output, outputOffset);
        } else {
            modeEngine.encryptFinal(input, offset, len, output, outputOffset);
        }
        return len;
    }

    /* ***************************************************************************
     * Data handling methods.
     * ***************************************************************************/

    /**
     * Retrieve a parameter block holding the 8 byte IV of the current mode.
     * 
     * @return A parameter block, or null if there is no IV.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        if (modeId == MODE_NONE) {
            return null;
        }
        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }

        IvParameterSpec spec = new IvParameterSpec(iv);
        try
        {
            params = AlgorithmParameters.getInstance(strings[15], strings[14]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[13]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[13]);
        }
        try {
            params.init(spec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[12]);
        }
        return params;
    }

    // Cipher engine support
    /**
     * Get the key size for this key object
     * 
     * @param key
     *            The key for the DESede algorithm that will be used.
     * @exception InvalidKeyException
     *                If the key is invalid.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Hold the key byte array and test for firm conditions
        byte[] lKey = key.getEncoded();
        if (lKey.length != 24) {
            throw new InvalidKeyException();
        }
        return 168;
    }

    /**
     * Utility method to wrap the supplied Key.
     * 
     * @param key
     *            The key to be wrapped.
     * @return The wrapped key.
     * @exception IllegalBlockSizeException
     *                on key wrap exception
     * @exception InvalidKeyException
     *                on key wrap exception
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;

        try
        {
            // If encoding is not used to return the key bytes, then this
            // mechanism can not be used to wrap this key.
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(strings[0]);
            }
            wrappedKey = this.engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
        }
        return wrappedKey;
    }

    /**
     * Utility method to unwrap the supplied Key.
     * 
     * @param wrappedKey
     *            The key that was wrapped.
     * @param wrappedKeyAlgorithm
     *            The algorithm of the wrapped key for the unwrapped object.
     * @param wrappedKeyType
     *            The type (private/public/symmetric) of the key.
     * @return the unwrapped key, or null for an unknown key type.
     * @exception InvalidKeyException
     *                on key unwrap exception
     * @exception NoSuchAlgorithmException
     *                on key unwrap exception
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] keyBytes = null;
        try
        {
            keyBytes = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(keyBytes, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(keyBytes, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(keyBytes, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }
    
    ///////////////////////////////////Strings//////////////////////////////////////////////////
    private static final String[] strings;
    
    static {
        String[] decoded =
            new String[38];
        for (int i = 0, c; i < decoded.length; i++) {
            StringBuilder sb = new StringBuilder();
            String encryptedString = null;
            
            switch(i) {
            case 0:
                encryptedString = "";
                break;
            case 1:
                encryptedString = "";
                break;
            case 2:
                encryptedString = "";
                break;
            case 3:
                encryptedString = "";
                break;
            case 4:
                encryptedString = "";
                break;
            case 5:
                encryptedString = "";
                break;
            case 6:
                encryptedString = "";
                break;
            case 7:
                encryptedString = "";
                break;
            case 8:
                encryptedString = "";
                break;
            case 9:
                encryptedString = "";
                break;
            case 10:
                encryptedString = "";
                break;
            case 11:
                encryptedString = "";
                break;
            case 12:
                encryptedString = "";
                break;
            case 13:
                encryptedString = "";
                break;
            case 14:
                encryptedString = "";
                break;
            case 15:
                encryptedString = "";
                break;
            case 16:
                encryptedString = "";
                break;
            case 17:
                encryptedString = "";
                break;
            case 18:
                encryptedString = "";
                break;
            case 19:
                encryptedString = "";
                break;
            case 20:
                encryptedString = "";
                break;
            case 21:
                encryptedString = "";
                break;
            case 22:
                encryptedString = "";
                break;
            case 23:
                encryptedString = "";
                break;
            case 24:
                encryptedString = "";
                break;
            case 25:
                encryptedString = "";
                break;
            case 26:
                encryptedString = "";
                break;
            case 27:
                encryptedString = "";
                break;
            case 28:
                encryptedString = "";
                break;
            case 29:
                encryptedString = "";
                break;
            case 30:
                encryptedString = "";
                break;
            case 31:
                encryptedString = "";
                break;
            case 32:
                encryptedString = "";
                break;
            case 33:
                encryptedString = "";
                break;
            case 34:
                encryptedString = "";
                break;
            case 35:
                encryptedString = "";
                break;
            case 36:
                encryptedString = "";
                break;
            case 37:
                encryptedString = "";
                break;
            }
            
            // XOR each character with a repeating five-value key
            char[] charArray = encryptedString.toCharArray();
            for (int j = 0; j < charArray.length; ) {
                switch (j%5) {
                case 0:
                    c = 0x11;
                    break;
                case 1:
                    c = 0x66;
                    break;
                case 2:
                    c = 0x11;
                    break;
                case 3:
                    c = 0x4a;
                    break;
                default:
                    c = 0x0a;
                    break;
                }
                sb.append((char) (charArray[j++] ^ c));
            }
            encryptedString = sb.toString().intern();
            
            decoded[i] = encryptedString;
        }
        
        strings = decoded;
    }
}
