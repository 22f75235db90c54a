package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

// ---------------------------------------------------------------------------
/**
 * This class implements the Data Encryption Standard (DES) block cipher algorithm
 * in several modes of operation.
 */

//------------------------------------------------------------------------------

final public class DESCipher
extends CipherSpi
implements CipherEngine {

/** Input buffer. Left residue first, then new input. */
private byte[] buffer = null;

/** Block size, in bytes, for encrypting/decrypting */
private int blockSize = 0;

/** Number of bytes buffered for standard mode. */
private int bufferedBytes = 0;

/** Number of bytes held back from each update. */
private int reserveBytes = 0;

/** Number of residual bytes for streaming modes. */
private int residualSize = 8;

/** Padding implementation. */
private Padding padding = null;

/** Internal cipher engine for a specific block cipher mode. */
private BlockMode modeEngine = null;

/** Flag for currently active mode implementation. */
protected int modeId;

/* Flag for whether we're decrypting;  otherwise we're encrypting. */
private boolean decrypting = false;

// Identifiers for the supported modes

protected final static int MODE_DES    = 0;
protected final static int MODE_CBC    = 1;
protected final static int MODE_CFB    = 2;
protected final static int MODE_OFB    = 3;
protected final static int MODE_CTR    = 4;
protected final static int MODE_CTS    = 5;
private   final static int MODE_STREAM = 6;

//------------------------------------------------------------------------------

/** The DES context. */
protected com.ibm.crypto.provider.CipherCore cipherCore;

//------------------------------------------------------------------------------

public DESCipher()
{
    if (!IBMJCE.isAllowed(this.getClass()))	
	throw new SecurityException(strings[7]); 
    try
    {
	initCipherCore();
        blockSize = 8;
        buffer = new byte[2 * blockSize];
        modeId = MODE_DES;
        EcbMode ecbEngine = new EcbMode();
        ecbEngine.setCipher(cipherCore);
        modeEngine = ecbEngine;
        padding = new PkcsPadding();
    }
    catch (NoSuchAlgorithmException nsae)
    { } // Should never occur.
}

//------------------------------------------------------------------------------

/**
 * Constructs a cipher with the given mode and padding.
 * @exception  NoSuchAlgorithmException  If the mode is not available.
 * @exception  NoSuchPaddingException  If the padding is not available.
 */

public  DESCipher(String mode, String padAlgorithm)
throws NoSuchAlgorithmException,
       NoSuchPaddingException
{
    if (!IBMJCE.isAllowed(this.getClass()))	
	throw new SecurityException(strings[7]);
    initCipherCore();
    blockSize = 8;

    // set up buffer
    buffer = new byte[2 * blockSize];

    // set up the mode

    if (mode.equalsIgnoreCase(strings[9]))
    {
        modeId = MODE_DES;
        EcbMode ecbEngine = new EcbMode();
        ecbEngine.setCipher(cipherCore);
        modeEngine = ecbEngine;
    }
    else
    {
        engineSetMode(mode);
    }

    // set up the padding

    if (padAlgorithm.equalsIgnoreCase(strings[8]))
    {
        padding = new PkcsPadding();
    }
    else
    {
        engineSetPadding(padAlgorithm);
    }
}

//------------------------------------------------------------------------------

/**
 * Initializes a new cipher core for DES.
 */

protected void initCipherCore()
{
    cipherCore = new com.ibm.crypto.provider.CipherCore();
}

//------------------------------------------------------------------------------

/**
 * Sets the mode of this cipher.
 */

@Override
protected void engineSetMode(String mode)
throws NoSuchAlgorithmException
{
    if (mode == null) {
	throw new NoSuchAlgorithmException(strings[18]);
    }
    
    String upperMode = mode.toUpperCase(Locale.ENGLISH);

    if (upperMode.equals(strings[9]))
    {
        // Already the default mode, nothing to change.
        return;
    }

    if (upperMode.equals(strings[19]))
    {
        modeId = MODE_CBC;
        CbcMode cbcMode = new CbcMode();
        cbcMode.setCipher(cipherCore);
        modeEngine = cbcMode;
    }
    else if (upperMode.equals(strings[21]))
    {
        modeId = MODE_STREAM;
        modeEngine = new PcbcMode(cipherCore);
        reserveBytes = 8 + 1;
        padding = null;
    }
    else if (upperMode.startsWith(strings[15]))
    {
        modeId = MODE_CFB;
        blockSize = parseFeedbackBits(mode, strings[15].length(),
                                      8);
        CfbMode cfbMode = new CfbMode(blockSize);
        cfbMode.setCipher(cipherCore);
        modeEngine = cfbMode;
    }
    else if (upperMode.startsWith(strings[23]))
    {
        modeId = MODE_OFB;
        blockSize = parseFeedbackBits(mode, strings[23].length(),
                                      8);
        OfbMode ofbMode = new OfbMode(blockSize);
        ofbMode.setCipher(cipherCore);
        modeEngine = ofbMode;
    }

    else if (upperMode.equals(strings[16]))
    {

        modeId = MODE_CTR;
        CtrMode ctr = new CtrMode();
        ctr.setCipher(cipherCore);
        modeEngine = ctr;

    }
    else if (upperMode.equals(strings[22]))
    {
        modeId = MODE_CTS;
        CtsModeEngine ctsEngine = new CtsModeEngine();
        ctsEngine.setCipher(cipherCore);
        modeEngine = ctsEngine;
    }
    else
    {
        throw new NoSuchAlgorithmException(strings[17] + mode + strings[20]);
    }
}

private static int parseFeedbackBits(String mode, int offset, int blockSize)
throws NoSuchAlgorithmException
{
    int feedbackSize = blockSize;

    if (mode.length() > offset) {
        int bits = 0;

        try {
            bits = ((Integer.valueOf(mode.substring(offset)))).intValue();
            feedbackSize = bits >> 3;
        }
        catch (NumberFormatException nfe) {
            throw new NoSuchAlgorithmException(strings[12] + mode + strings[11]);
        }
        if ((bits % 8) != 0 || feedbackSize > blockSize) {
            throw new NoSuchAlgorithmException(strings[10] + mode);
        }
    }

    return feedbackSize;
}

//------------------------------------------------------------------------------

/**
 * Sets the padding of this cipher.
 */

@Override
protected void engineSetPadding(String paddingName)
throws NoSuchPaddingException
{
    if (paddingName == null)
        throw new NoSuchPaddingException(strings[29]);

    if (paddingName.equalsIgnoreCase(strings[26]))
    {
        padding = null;
    }
    else if (paddingName.equalsIgnoreCase(strings[27]))
    {
        padding = new RandomBytesPadding(8);
    }
    else if (paddingName.equalsIgnoreCase(strings[8]))
    {
        if (modeEngine != null
                   && (modeId == MODE_CTS
                   || modeId == MODE_STREAM)) {
            padding = null;
            throw new NoSuchPaddingException((modeId == MODE_CTS ? strings[22] :
                                              strings[21]) + strings[25]);
        }
    }
    else
    {
        throw new NoSuchPaddingException(strings[28] + paddingName + strings[11]);
    }
}

//------------------------------------------------------------------------------

/**
 * Answer the block size of this DES cipher, in bytes.
 * @return  int  The block size, in bytes.
 */

@Override
protected int engineGetBlockSize()
{
    return 8;
}

//------------------------------------------------------------------------------

/**
 * Answers the size needed in an output buffer.
 * @param inputLen  Size of imminent update.
 */

@Override
protected int engineGetOutputSize(int inputLen)
{
    int result = bufferedBytes + inputLen;

    if (padding == null)
    {
        return result;
    }     
    else if (this.decrypting)
    {

        // When decrypting, the padding length is not known until the
        // data has been decrypted, so the full length is returned.

    }
    else if (blockSize != 8)
    {
        // streaming mode

        if (result < residualSize)
        {
            result = residualSize;
            return result;
        }
        result += 8 - ((result - residualSize) % 8);
        return result;

    } 
    else
    {   
        // full-block modes
        result += padding.padLength(result);

        return result;
    }
    return result;
}

//------------------------------------------------------------------------------

/**
 * Get the initialization vector used in this object. If there is
 * one, it is the same as was initially set by calling engineInit
 * or the latest one computed in engineDoFinal()
 * @return  byte[]  The IV.
 */

@Override
protected byte[] engineGetIV()
{
    if (modeId == MODE_DES) 
        return null;

    return ((FeedbackCipher) modeEngine).getIV();
}

//------------------------------------------------------------------------------

/**
 * Answers the parameters of this object.
 */

@Override
protected java.security.AlgorithmParameters engineGetParameters()
{
    java.security.AlgorithmParameters params = null;
    
    if (modeId == MODE_DES)return null;
    
    byte[] iv = engineGetIV();
    if (iv == null) return null;
    
    javax.crypto.spec.IvParameterSpec p = new javax.crypto.spec.IvParameterSpec(iv);
    
    try {
	params = java.security.AlgorithmParameters.getInstance(strings[32],strings[31]);
    } catch(java.security.NoSuchAlgorithmException e){
	throw new RuntimeException(strings[30]);
    }catch(java.security.NoSuchProviderException e){
	throw new RuntimeException(strings[30]);
    }
    try{
	params.init(p);
    } catch(java.security.spec.InvalidParameterSpecException e){
	throw new RuntimeException(strings[33]);
    }
    return params;
    
}

//------------------------------------------------------------------------------

/**
 * Initializes this object for de/encryption with the given key and
 * a randomly generated IV.
 */

@Override
protected void engineInit( int opmode,  Key key,  SecureRandom sr)
throws InvalidKeyException
{
    // check operation mode

    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
        if (modeId != MODE_DES)
            throw new InvalidKeyException(strings[14]);
        decrypting = true;
    }
    else
    {
        decrypting = false;
    }

    if (key == null) {
	throw new NullPointerException();
    }

    bufferedBytes = 0;
    residualSize = 8;

    // create the keys
    if (modeId == MODE_DES)
    {
        modeEngine.init(key);
        cipherCore.setEncryptMode(!decrypting);
        return;
    }


    byte[] iv = new byte[8];
    SecureRandom random = (sr == null) ? new SecureRandom() : sr;
    random.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);

    try {
        modeEngine.init(key, ivSpec);
        cipherCore.setEncryptMode(!decrypting);
    }
    catch (InvalidAlgorithmParameterException iape)
    { }
}

//------------------------------------------------------------------------------

/**
 * Initializes this object for de/encryption with the given key and
 * algorithm parameters.
 */

@Override
protected void engineInit( int opmode,  Key key,  AlgorithmParameterSpec params,  SecureRandom sr)
throws InvalidKeyException,
	InvalidAlgorithmParameterException
{
    // check operation mode
    
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
        if (modeId != MODE_DES && params == null)
            throw new InvalidAlgorithmParameterException(strings[14]);
        decrypting = true;
    }
    else
    {
        decrypting = false;
    }

    if (key == null) {
	throw new NullPointerException();
    }
    
    bufferedBytes = 0;
    residualSize = 8;

    // create the keys
    if (modeId == MODE_DES)
    {
        modeEngine.init(key);    
        cipherCore.setEncryptMode(!decrypting);
        return;
    }
    
    
    // Check params.
    
    if (params != null) {
	
        if (params instanceof javax.crypto.spec.IvParameterSpec) {
            modeEngine.init(key, (IvParameterSpec)params);
            
            if (modeId == MODE_CFB || modeId == MODE_OFB) {
                cipherCore.setEncryptMode(true);
            } else cipherCore.setEncryptMode(!decrypting);
            
        } else {
            throw new InvalidAlgorithmParameterException(strings[13]);
        }

    } else {

        if (sr == null) {

            modeEngine.init(key);
            if (modeId == MODE_CFB 
                || modeId == MODE_OFB) {             
                cipherCore.setEncryptMode(true);
	    } else {
                cipherCore.setEncryptMode(!decrypting); 
	    }

	} else {
	
	    byte[] iv = new byte[8];
	
	    sr.nextBytes(iv);
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);
            
            modeEngine.init(key, ivSpec);   
            if (modeId == MODE_CFB || modeId == MODE_OFB) {
		
                cipherCore.setEncryptMode(true);
            } else {
                cipherCore.setEncryptMode(!decrypting);
	    }	    
	}
    }
}

//------------------------------------------------------------------------------

/**
 * Initializes this object for de/encryption with the given key and
 * algorithm parameters.
 */

@Override
protected void engineInit( int opmode,  Key key,  AlgorithmParameters params,  SecureRandom sr)
throws InvalidKeyException,
	InvalidAlgorithmParameterException
{

    IvParameterSpec spec = null;
    if (params != null) {
	try {
	    spec = params.getParameterSpec(IvParameterSpec.class);
	} catch(java.security.spec.InvalidParameterSpecException e){
	    throw new InvalidAlgorithmParameterException(strings[13]);
	}
    }
    
    engineInit(opmode, key, spec, sr);
    
}

//------------------------------------------------------------------------------

/**
 * Continues a multi-part de/encryption operation with the given input.
 * @param input   The input buffer.
 */

@Override
protected byte[] engineUpdate(byte  input[],
							  int	offset,
                              int   inputLen)
{ 
    byte[] result = null;
    
    try
    {
	byte[] tmp = new byte[engineGetOutputSize(inputLen)];
	
	int c = engineUpdate(input, offset, inputLen, tmp, 0);
	    
	if (c == tmp.length) {
	    result = tmp;
	} else {
	    result = new byte[c];
	
	    System.arraycopy(tmp, 0 , result, 0, c);
	}
    }
    catch(ShortBufferException e) { }
    
    return result;    
    }

//------------------------------------------------------------------------------

/**
 * Continues a multi-part de/encryption operation with the given input.
 * @param input   The input buffer.
 * @return        Count of bytes placed in output buffer.
 */

@Override
protected int engineUpdate(byte  input[],
                           int   inOffset,
                           int   inputLen, 
                           byte  output[],
                           int   outOffset) 
throws ShortBufferException
{
    
    int len = bufferedBytes + inputLen - reserveBytes;    

    if (padding != null && this.decrypting)
    {
        len -= 8;
    }

    int result = (len > 0) ? (len - len % blockSize) : 0;
    
    if (output == null || 
	(output.length - outOffset) < result) {

	throw new ShortBufferException(strings[5]
                                       + result
                                       + strings[6]);
    }
    
    if (result != 0)
    {
        byte[] tmpInput = new byte[result];
        int tmpInLen = result - bufferedBytes;
        int tmpBufLen = bufferedBytes;

        if (tmpInLen < 0) {
            tmpInLen = 0;
            tmpBufLen = result;
        }
        
        if (bufferedBytes != 0)
            System.arraycopy(buffer, 0, tmpInput, 0,
                              tmpBufLen);
        if (tmpInLen > 0)
            System.arraycopy(input, inOffset,
                              tmpInput, tmpBufLen, tmpInLen);

        try {
            if (this.decrypting)
                modeEngine.decrypt(tmpInput, 0, result,
                                    output, outOffset);
            else
                modeEngine.encrypt(tmpInput, 0, result,
                                    output, outOffset);
        }
        catch (IllegalBlockSizeException ibse)
        { } // Should never occur

        if (blockSize != 8)
        {
            // streaming mode lengths
            if (result < residualSize)
            {
                residualSize -= result;
            }
            else
            {
                residualSize = 8
                                - ((result - residualSize) % 8);
            }
        }

        inputLen -= tmpInLen;
        inOffset += tmpInLen;
        outOffset += result;

        bufferedBytes -= tmpBufLen;

        if (bufferedBytes > 0)
        {
            System.arraycopy(buffer, tmpBufLen, buffer,
                               0, bufferedBytes);
        }
    }

    if (inputLen > 0)
    {
        System.arraycopy(input, inOffset, buffer, bufferedBytes,
                           inputLen);
    }

    bufferedBytes += inputLen;
    return (result >= 0) ? result : 0;

}

//------------------------------------------------------------------------------

/** Finishes a multi-part de/encryption operation.
 *  @param input  Input data to process.
 *  @param offset Start of input data.
 *  @param inputLen  Length of the input data.
 */

@Override
protected byte[] engineDoFinal(byte[] input, int offset, int inputLen)
throws IllegalBlockSizeException, BadPaddingException
{
    
    byte[] result = null;
    
    try
    {
	byte[] tmp = new byte[engineGetOutputSize(inputLen)];
	
	int c = engineDoFinal(input, offset, inputLen, tmp, 0);
	
	if (c < tmp.length) {
	    result = new byte[c];
	    if (c != 0)
		System.arraycopy(tmp, 0 , result, 0, c);
	} else {
	    result = tmp;
	}

    }
    catch(ShortBufferException e){}
    
    return result;
}

//------------------------------------------------------------------------------

/** Finishes a multi-part de/encryption operation.
 *  @param input  Input data to process.
 *  @param inOffset Start of input data.
 *  @param inputLen  Length of the input data.
 *  @param output Output data.
 *  @param outOffset   Start of output data.
 */

@Override
protected int engineDoFinal(byte[] input, int inOffset, int inputLen,
                            byte[] output, int outOffset)
throws IllegalBlockSizeException, ShortBufferException,
	BadPaddingException 
{
    int totLen = bufferedBytes + inputLen;
    int outLen = totLen;
    int padLen = 0;

    if (blockSize != 8)
    {
        // streaming modes...
        if (totLen < residualSize)
        {
            residualSize -= totLen;
        }
        else
        {
            residualSize = 8
                            - ((totLen - residualSize) % 8);
        }

        padLen = residualSize;
    } 
    else {
	// full-block modes
	if (padding != null)  
	    padLen = padding.padLength(totLen);
    }
    
    if (residualSize > 0 && 
        residualSize != 8 &&
        padding != null && 
        this.decrypting)
    {
        throw new IllegalBlockSizeException(strings[2]);
    }

    if (!this.decrypting && padding != null)
        outLen += padLen;
    
    if (output == null || 
	((output.length - outOffset) < outLen &&
	 (!this.decrypting || padding == null))) {
	throw new ShortBufferException(strings[4]
                                           + (output.length - outOffset)
                                           + strings[3]
                                           + outLen
                                           + strings[1]);
    }

    byte[] unpadded = null;  // decrypted data still carrying its padding
    int retval;
    
    if (padding != null && !this.decrypting)
    {
        // Encrypting with padding: collect leftover bytes, input and padding
        byte[] tmpInput = new byte[outLen];
        if (bufferedBytes != 0)
            System.arraycopy(buffer, 0, tmpInput, 0, bufferedBytes);

        if (inputLen != 0)
            System.arraycopy(input, inOffset, tmpInput,
                              bufferedBytes, inputLen);

        padding.padWithLen(tmpInput, totLen, padLen);
        retval = cryptBlocks(tmpInput, 0, output, outOffset,
                                  outLen);
    }
    else
    {
        byte[] result = output;
        int finalOutofs = outOffset;

        if (padding != null)
        {
            // Decrypting with padding: decrypt into a scratch buffer first
            unpadded = new byte[totLen];
            result = unpadded;
            finalOutofs = 0;
        }

        if (bufferedBytes == 0)
        {
            retval = cryptBlocks(input, inOffset,
                                      result, finalOutofs,
                                      inputLen);
        }
        else
        {
            // create and fill temp input buffer with any leftover bytes
            byte[] tmpInput = new byte[totLen];
            System.arraycopy(buffer, 0, tmpInput, 0, bufferedBytes);
                
            if (inputLen != 0)
                System.arraycopy(input, inOffset, tmpInput,
                                  bufferedBytes, inputLen);

            retval = cryptBlocks(tmpInput, 0, result, finalOutofs,
                                      totLen);
        }
    }
    
    if (this.decrypting && padding != null) {
	int toRet = padding.unpad(unpadded, 0, retval);
	    
	if (toRet < 0) {
	    throw new BadPaddingException(strings[0]);
	}

	retval = toRet;
	    
	if ((output.length - outOffset) < retval) {
	    throw new ShortBufferException(strings[4]
					   + (output.length - outOffset)
					   + strings[3]
					   + retval
					   + strings[1]);
	}
	
	// copy the decrypted data into output without the padding bytes
	
	for (int i = 0; i < retval; i++) {
	    output[outOffset + i] = unpadded[i];
	}
    }
    
    bufferedBytes = 0;
    residualSize = 8;
    
    if (modeId != MODE_DES)
        ((FeedbackCipher) modeEngine).reset();

    return retval;

}

//------------------------------------------------------------------------------

private int cryptBlocks(byte[] in, int inOfs, byte[] out,
                          int outOfs, int length)
throws IllegalBlockSizeException
{
    if ((in == null) || (length == 0))
    {
        return 0;
    }

    if (modeId != MODE_CFB &&
	modeId != MODE_OFB &&
        modeId != MODE_CTR &&
        modeId != MODE_CTS &&
        modeId != MODE_STREAM &&
        (length % blockSize) != 0)
    {
	if (padding != null) {
	    throw new IllegalBlockSizeException(strings[34]
                                                + blockSize + strings[35]);
	}
	throw new IllegalBlockSizeException(strings[36]
					    + blockSize + strings[35]);
    }

    if (this.decrypting)
        modeEngine.decryptFinal(in, inOfs, length, out, outOfs);
    else
        modeEngine.encryptFinal(in, inOfs, length, out, outOfs);

    return length;
}

//------------------------------------------------------------------------------

@Override
protected int engineGetKeySize(Key kk)
throws InvalidKeyException
{
    byte[] keyBytes = kk.getEncoded();
    if (keyBytes.length == 8) {
	return 8*7;
    }
    throw new InvalidKeyException();
}

//------------------------------------------------------------------------------

/**
 * Wrap the passed-in key.
 * @param key The key to be wrapped.
 * @return  byte[]  The wrapped key.
 * @exception  IllegalBlockSizeException  If the block size
 * does not match requirements.
 * @exception  InvalidKeyException  If the key is wrong.
 */

@Override
protected byte[] engineWrap(java.security.Key key)
throws IllegalBlockSizeException, InvalidKeyException
{
    byte[] result = null;
    
    try
    {
	byte[] toWrap = key.getEncoded();
	
	if (toWrap == null ||
	    toWrap.length == 0)
	    throw new InvalidKeyException(strings[24]);
	
	result = engineDoFinal(toWrap, 0, toWrap.length);

    }
    catch(javax.crypto.BadPaddingException e) { }
    
    return result;
}

//------------------------------------------------------------------------------

/**
 * Unwrap a previously wrapped key.
 * @param wrappedKey The wrapped key.
 * @param algorithm The algorithm to be associated with the 
 *                  recovered key.
 * @param wrappedKeyType The wrapped-key type 
 * (<code>Cipher.PUBLIC_KEY</code>, <code>Cipher.PRIVATE_KEY</code>
 * or <code>Cipher.SECRET_KEY</code>).
 * @return  Key  The unwrapped key.
 * @exception  InvalidKeyException  If the wrapped key is invalid.
 * @exception  NoSuchAlgorithmException  If the algorithm 
 *               for the recovered key is not found.
 */

@Override
protected Key engineUnwrap(byte[] wrappedKey,
			   String algorithm,
			   int wrappedKeyType)
throws InvalidKeyException,
	NoSuchAlgorithmException
{
    byte[] keyBytes = null;
    java.security.Key result = null;
    
     try {
	keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e){
	throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e){
	throw new InvalidKeyException();
    }
    
    switch(wrappedKeyType) {
    case Cipher.PUBLIC_KEY :
	result = ConstructKeys.decodePublicKey(keyBytes, algorithm);
	break;
    case Cipher.PRIVATE_KEY :
	result = ConstructKeys.decodePrivateKey(keyBytes, algorithm);
	break;
    case Cipher.SECRET_KEY :
	result = ConstructKeys.makeSecretKey(keyBytes, algorithm);
	break;
    }
    return result;
}

//------------------------------------------------------------------------------
private static final String[] strings;
static{
    String[]tmp = new String[37];
    {
	int c = 0;
	String s = "";
	int state = -1;
	
		while(true) {
		    char[] buf = s.toCharArray();
		    
		    int end = buf.length;
		    for(int i = 0; i < end; i++){
			int ch = (int) buf[i];
			
			int mask = 0;
			
			switch (i % 5) {
			case 0: mask = 19; break;
			case 1: mask = 67; break;
			case 2: mask = 36; break;
			case 3: mask = 99; break;
			default: mask = 51; break;
			}
			
			buf[i] = (char) ( ch ^ mask);
		    }
		    String res =  new String(buf).intern();

		    switch(state) {
		    case -1: tmp[c++] = res; s = "";state++;continue;
case 0: tmp[c++] = res; s = "";state++;continue;
case 1: tmp[c++] = res; s = "";state++;continue;
case 2: tmp[c++] = res; s = "";state++;continue;
case 3: tmp[c++] = res; s = "";state++;continue;
case 4: tmp[c++] = res; s = "";state++;continue;
case 5: tmp[c++] = res; s = "";state++;continue;
case 6: tmp[c++] = res; s = "";state++;continue;
case 7: tmp[c++] = res; s = "";state++;continue;
case 8: tmp[c++] = res; s = "";state++;continue;
case 9: tmp[c++] = res; s = "";state++;continue;
case 10: tmp[c++] = res; s = "";state++;continue;
case 11: tmp[c++] = res; s = "";state++;continue;
case 12: tmp[c++] = res; s = "";state++;continue;
case 13: tmp[c++] = res; s = "";state++;continue;
case 14: tmp[c++] = res; s = "";state++;continue;
case 15: tmp[c++] = res; s = "";state++;continue;
case 16: tmp[c++] = res; s = "";state++;continue;
case 17: tmp[c++] = res; s = "";state++;continue;
case 18: tmp[c++] = res; s = "";state++;continue;
case 19: tmp[c++] = res; s = "";state++;continue;
case 20: tmp[c++] = res; s = "";state++;continue;
case 21: tmp[c++] = res; s = "";state++;continue;
case 22: tmp[c++] = res; s = "";state++;continue;
case 23: tmp[c++] = res; s = "";state++;continue;
case 24: tmp[c++] = res; s = "";state++;continue;
case 25: tmp[c++] = res; s = "";state++;continue;
case 26: tmp[c++] = res; s = "";state++;continue;
case 27: tmp[c++] = res; s = "";state++;continue;
case 28: tmp[c++] = res; s = "";state++;continue;
case 29: tmp[c++] = res; s = "";state++;continue;
case 30: tmp[c++] = res; s = "";state++;continue;
case 31: tmp[c++] = res; s = "";state++;continue;
case 32: tmp[c++] = res; s = "";state++;continue;
case 33: tmp[c++] = res; s = "";state++;continue;
case 34: tmp[c++] = res; s = "";state++;continue;
case 35: tmp[c++] = res; break;

		    }
		    break;
		}
    }
    strings = tmp;
}
}
