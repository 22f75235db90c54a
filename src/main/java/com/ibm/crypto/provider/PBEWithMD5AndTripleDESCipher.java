package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class extends CipherSpi class and represents the crypto engine
 * for password-based encryption.
 * Parameters used for the key generation are defined in PKCS#5:
 *
 * <pre>
 *    PBEParameter ::= SEQUENCE {
 *       salt OCTET STRING SIZE(8),
 *       iterationCount INTEGER
 *    }
 * </pre>
 */

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {

    protected DESedeCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10; //default is 10 iterations

    /**
     * Constructs a PBE<MD5, TripleDES>EncryptionAlgorithm object.
     * @exception NoSuchAlgorithmException
     * @exception NoSuchPaddingException
     */
    public PBEWithMD5AndTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException {

        if (!IBMJCE.isAllowed(this.getClass())) throw new SecurityException(strings[13]);

        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[1]);
        cipher.engineSetPadding(strings[10]);
    }

    /**
     * Set the mode of this cipher to be used for encryption mode.
     * Only one mode is supported.
     * @param mode Cipher mode
     * @exception NoSuchAlgorithmException
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException {

        if (mode != null) {
            if (!mode.equalsIgnoreCase(strings[1])) {
                throw new NoSuchAlgorithmException(strings[0]+mode);
            }
        }
    }

    /**
     * Set the padding mechanism for this cipher.
     * Only one padding mechanism is supported.
     * @param padding Padding mechanism.
     */

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {

        if (padding != null) {
            if (!padding.equalsIgnoreCase(strings[10])) {
                throw new NoSuchPaddingException(strings[11]+padding);
            }
        }
    }

    /**
     * Get the block size (in bytes),
     * which is from DESede Cipher
     *
     * @return int block size (in bytes)
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }


    /**
     * Get the length of the output
     * returns an updated buffer length if plainTextLength number of bytes
     * are supplied as input.
     *
     * @param plainTextLength the length of the plain text in bytes
     */
    protected int engineGetOutputSize(int plainTextLength) {
        return cipher.engineGetOutputSize(plainTextLength);
    }

    /**
     * Get the IV of the underlying DESede cipher
     * @return byte[] IV
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /**
     * Get the PBE parameters (salt and iteration count)
     * @return AlgorithmParameters Parameters used with
     *  this algorithm, or null if no salt has been set
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if (salt == null)
            return (AlgorithmParameters)null;

        AlgorithmParameterSpec spec =
            new PBEParameterSpec(salt,iterationCount);
        AlgorithmParameters params = null;

        try
        {
          params = AlgorithmParameters.getInstance(strings[5],strings[9]);
        }
        catch (NoSuchAlgorithmException e)
        {
          throw new RuntimeException(strings[7]);
        }
        catch (NoSuchProviderException e)
        {
          throw new RuntimeException(strings[7]);
        }

        try
        {
          params.init(spec);
        }
        catch (InvalidParameterSpecException e)
        {
          throw new RuntimeException(strings[8]);
        }

        return params;
    }

    /**
     * Initialize the cipher without parameters; decrypt and unwrap
     * modes are rejected.
     *
     * @param opmode operation mode (what to do: encrypt/decrypt)
     * @param key  the key that's been used to encrypt the data
     * @param random the source of randomness
     * @exception InvalidKeyException if the key is inappropriate for
     *      initializing this cipher, if the key is null or if the mode
     *      requires parameters
     */

    protected void engineInit(int opmode,
                              Key key,
                              SecureRandom random)
        throws InvalidKeyException {

        if ( (opmode == Cipher.DECRYPT_MODE)
          || (opmode == Cipher.UNWRAP_MODE) )
        {
            throw new InvalidKeyException(strings[3]);
        }

        try
        {
          engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Initialize the cipher in mode using key, aps and the source
     * of randomness.
     *
     * @param opmode operation mode (what to do: encrypt/decrypt)
     * @param key  the key that's been used to encrypt the data
     * @param aps parameters generated by PKCS5
     * @param random the source of randomness
     * @exception InvalidKeyException if the key is inappropriate for
     *      initializing this cipher or it is null
     * @exception InvalidAlgorithmParameterException if the params are
     *    inappropriate for initializing this cipher
     */
    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec aps,
                              SecureRandom random)
        throws InvalidKeyException,
            InvalidAlgorithmParameterException {

        if ( (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (aps == null) )
        {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        else if ( (key == null)
                  || (! key.getAlgorithm().toUpperCase().startsWith(strings[5])) )
        {
            throw new InvalidKeyException(strings[6]);
        }

        byte[] password = key.getEncoded();

        /*
           without parameters an 8-byte random salt is generated
         */
        if (aps == null)
        {
          salt = new byte[8];
          random.nextBytes(salt);
        }
        else if (!(aps instanceof PBEParameterSpec))
        {
          throw new InvalidAlgorithmParameterException(strings[2]);
        }
        else
        {
          salt = ((PBEParameterSpec)aps).getSalt();
          if (salt.length != 8)
          {
            throw new InvalidAlgorithmParameterException(strings[4]);
          }

          iterationCount = ((PBEParameterSpec)aps).getIterationCount();
          if (iterationCount <= 0)
          {
            throw new InvalidAlgorithmParameterException(strings[4]);
          }
        }

        MD5old messageDigestAlgorithm = new MD5old();

        int i=0;
        for (i=0; i<4; i++)
        {
          if (salt[i] != salt[i+4])
            break;
        }

        if (i == 4)
        {
           // both halves of the salt are equal: shuffle the first half
           for (int j=0; j<2; j++)
           {
             byte saltTmp = salt[j];
             salt[j] = salt[3-j];
             salt[2] = saltTmp;
           }
        }

        IvParameterSpec iv = null;
        byte[] keyBytes = null;

        for (i=0; i<2; i++)
        {

          // messageDigest = salt
          byte[] messageDigest = new byte[salt.length/2];

          // copy half of the salt
          System.arraycopy(salt, i*(salt.length/2), messageDigest, 0, messageDigest.length);

          for (int j=0; j<iterationCount; j++)
          {
            messageDigestAlgorithm.engineUpdate(messageDigest, 0, messageDigest.length);
            messageDigestAlgorithm.engineUpdate(password, 0, password.length);
            // messageDigest = MD5(messageDigest + password)
            messageDigest = messageDigestAlgorithm.engineDigest();
          }

          if (i == 0)
          {
              // the first 16 byte messageDigest fills the start of
              // the 24 byte key
              keyBytes = new byte[24];
              System.arraycopy(messageDigest, 0, keyBytes, 0, messageDigest.length);
          }
          else
          {
              // the first half of the second digest completes the key
              System.arraycopy(messageDigest, 0, keyBytes, messageDigest.length, messageDigest.length/2);

              // the second half becomes the IV
              iv = new IvParameterSpec(messageDigest, messageDigest.length/2, messageDigest.length/2);

          }
        }
        Arrays.fill(password, (byte)0);

        DESedeKey dk = new DESedeKey(keyBytes);

        cipher.engineInit(opmode, dk, iv, random);
    }


    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameters aps,
                              SecureRandom random)
        throws InvalidKeyException,
           InvalidAlgorithmParameterException {


        PBEParameterSpec spec = null;
        if (aps != null) {
            try {
                spec = aps.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[12]);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    /**
     * This method performs the same function as
     * javax.crypto.Cipher.update().
     *
     * @param in the input buffer
     * @param inOffset the offset in in where the input should be taken
     * @param inLen the size of the input buffer
     *
     * @return the new ciphered or deciphered buffer
     */
    protected  byte[] engineUpdate(byte[] in,
                                   int inOffset,
                                   int inLen) {

        return(cipher.engineUpdate(in, inOffset, inLen));
    }


    /**
     * This method performs the same function as
     * javax.crypto.Cipher.update().
     *
     * @param in the input buffer
     * @param inOffset the offset in in where the input should be taken
     * @param inLen the size of the input buffer
     * @param out the output buffer
     * @param outOffset the offset in out where the output should be put
     *
     * @return the number of bytes put in the output buffer
     */
    protected  int engineUpdate(byte[] in,
                                int inOffset,
                                int inLen,
                                byte[] out,
                                int outOffset)
        throws ShortBufferException {

        return(cipher.engineUpdate(in, inOffset, inLen, out, outOffset));
    }


    /**
     * This method performs the same function as
     * javax.crypto.Cipher.doFinal().
     *
     * @param in the input buffer
     * @param inOffset the offset in in where the input should be taken
     * @param inLen the size of the input buffer
     *
     * @return the new ciphered or deciphered buffer
     */
    protected byte[] engineDoFinal(byte[] in,
                                   int inOffset,
                                   int inLen)
        throws IllegalBlockSizeException,
            BadPaddingException {

        return(cipher.engineDoFinal(in, inOffset, inLen));
    }


    // Finish encrypting or decrypting the input
    protected int engineDoFinal(byte[] in,
                                int inOffset,
                                int inLen,
                                byte[] out,
                                int outOffset)
        throws ShortBufferException,
            IllegalBlockSizeException,
            BadPaddingException {

        return(cipher.engineDoFinal(in, inOffset, inLen, out, outOffset));
    }


    /**
     * Returns the fixed key size of 168 bits.
     */
    protected  int engineGetKeySize(Key key)
        throws InvalidKeyException {

        return 168;
    }


    /**
     * Wrap a key by encrypting its encoded form.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {

        byte[] wrappedKey = null;

        try
        {
            byte[] encodedKey = key.getEncoded();

            if ((encodedKey == null) || (encodedKey.length == 0))
            {
                throw new InvalidKeyException(strings[14]);
            }
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch(BadPaddingException bp) {
            // ignored; null is returned
        }

        return wrappedKey;
    }

    /**
     * Unwrap a key by decrypting it and rebuilding a key of the given type.
     */
    protected  Key engineUnwrap(byte[] wrappedKey,
                                String wrappedKeyAlgorithm,
                                int wrappedKeyType)
        throws InvalidKeyException,
            NoSuchAlgorithmException {

        Key keyValue = null;
        byte[] encodedKey= null;

        try
        {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch(BadPaddingException bp) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibs) {
            throw new InvalidKeyException();
        }


        switch(wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY:
            keyValue = ConstructKeys.decodePublicKey(encodedKey,
                                         wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            keyValue = ConstructKeys.decodePrivateKey(encodedKey,
                                          wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            keyValue = ConstructKeys.makeSecretKey(encodedKey,
                                       wrappedKeyAlgorithm);
            break;
        default:
            break;
        }

        return keyValue;
    }

    private static final String[] strings;

    // decodes the message and name table
    static
    {
      String[] decoded = new String[15];
      int index = 0;
      String encoded = "";
      int state = -1;
      while (true)
      {
        int current = state;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int k = 0; length > k; k++)
          switch (k % 5)
          {
            case 0:
              chars[k] ^= 0x2;
              break;
            case 1:
              chars[k] ^= 0x5F;
              break;
            case 2:
              chars[k] ^= 0x23;
              break;
            case 3:
              chars[k] ^= 0x13;
              break;
            default:
              chars[k] ^= 0x6C;
          }
        String value = new String(chars).intern();
        switch (current)
        {
        case 0:
          decoded[index] = value;
          index = 2;
          encoded = "";
          state = 1;
          continue;
        case 1:
          decoded[index] = value;
          index = 3;
          encoded = "";
          state = 2;
          continue;
        case 2:
          decoded[index] = value;
          index = 4;
          encoded = "";
          state = 3;
          continue;
        case 3:
          decoded[index] = value;
          index = 5;
          encoded = "";
          state = 4;
          continue;
        case 4:
          decoded[index] = value;
          index = 6;
          encoded = "";
          state = 5;
          continue;
        case 5:
          decoded[index] = value;
          index = 7;
          encoded = "";
          state = 6;
          continue;
        case 6:
          decoded[index] = value;
          index = 8;
          encoded = "";
          state = 7;
          continue;
        case 7:
          decoded[index] = value;
          index = 9;
          encoded = "";
          state = 8;
          continue;
        case 8:
          decoded[index] = value;
          index = 10;
          encoded = "";
          state = 9;
          continue;
        case 9:
          decoded[index] = value;
          index = 11;
          encoded = "";
          state = 10;
          continue;
        case 10:
          decoded[index] = value;
          index = 12;
          encoded = "";
          state = 11;
          continue;
        case 11:
          decoded[index] = value;
          index = 13;
          encoded = "";
          state = 12;
          continue;
        case 12:
          decoded[index] = value;
          index = 14;
          encoded = "";
          state = 13;
          continue;
        case 13:
          decoded[index] = value;
          strings = decoded;
          break;
        default:
          decoded[index] = value;
          index = 1;
          encoded = "";
          state = 0;
          continue;
        }
        break;
      }
    }
}
