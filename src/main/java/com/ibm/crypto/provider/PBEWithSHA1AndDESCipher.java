package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Cipher engine to support the PBEWithSHA1AndDES Algorithm.
 */

public final class PBEWithSHA1AndDESCipher extends CipherSpi {
    protected DESCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10;
    private static final String strings[];

    public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (!IBMJCE.isAllowed(getClass()))
            throw new SecurityException(strings[9]);
        cipher = new DESCipher(strings[7], strings[8]);
    }

    protected void engineSetMode(String s) throws NoSuchAlgorithmException {
        if (s != null && !s.equalsIgnoreCase(strings[7]))
            throw new NoSuchAlgorithmException(strings[13] + s);
        else
            return;
    }

    protected void engineSetPadding(String s) throws NoSuchPaddingException {
        if (s != null && !s.equalsIgnoreCase(strings[8]))
            throw new NoSuchPaddingException(strings[10] + s);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i) {
        return cipher.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algorithmparameters = null;
        if (salt == null) return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try {
            algorithmparameters = AlgorithmParameters.getInstance(strings[1], strings[3]);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(strings[11]);
        } catch (NoSuchProviderException nosuchprovider) {
            throw new RuntimeException(strings[11]);
        }
        try {
            algorithmparameters.init(pbeparameterspec);
        } catch (InvalidParameterSpecException invalidparameterspecexception) {
            throw new RuntimeException(strings[12]);
        }
        return algorithmparameters;
    }

    protected void engineInit(int i, Key key, java.security.SecureRandom securerandom)
            throws InvalidKeyException {
        if (i == 2 || i == 4)
            throw new InvalidKeyException(strings[0]);
        try {
            engineInit(i, key, (AlgorithmParameterSpec) null, securerandom);
        } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec,
            java.security.SecureRandom securerandom) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        if ((i == 2 || i == 4) && algorithmparameterspec == null)
            throw new InvalidAlgorithmParameterException(strings[0]);
        try {
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[1]))
                throw new InvalidKeyException(strings[6]);
            if (algorithmparameterspec == null) {
                salt = new byte[8];
                securerandom.nextBytes(salt);
            } else if (algorithmparameterspec instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) algorithmparameterspec).getSalt();
                if (salt.length != 8) throw new InvalidAlgorithmParameterException(strings[4]);
                iterationCount = ((PBEParameterSpec) algorithmparameterspec).getIterationCount();
                if (iterationCount <= 0) throw new InvalidAlgorithmParameterException(strings[4]);
            } else {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
            byte abyte0[] = key.getEncoded();
            byte abyte1[] = new byte[abyte0.length + salt.length];
            System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
            Arrays.fill(abyte0, (byte) 0);
            System.arraycopy(salt, 0, abyte1, abyte0.length, salt.length);
            MessageDigest messagedigest = MessageDigest.getInstance(strings[2], strings[3]);
            byte abyte2[] = abyte1;
            for (int j = 0; j < iterationCount; j++) {
                messagedigest.update(abyte2);
                abyte2 = messagedigest.digest();
            }

            Arrays.fill(abyte1, (byte) 0);
            DESKey deskey = new DESKey(abyte2);
            IvParameterSpec ivparameterspec = new IvParameterSpec(abyte2, 8, 8);
            cipher.engineInit(i, deskey, ivparameterspec, securerandom);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        } catch (NoSuchProviderException nosuchprovider) {
            throw new RuntimeException(nosuchprovider.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters,
            java.security.SecureRandom securerandom) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        PBEParameterSpec pbeparameterspec = null;
        if (algorithmparameters != null)
            try {
                pbeparameterspec = algorithmparameters
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException invalidparameterspec) {
                throw new InvalidAlgorithmParameterException(strings[15]);
            }
        engineInit(i, key, pbeparameterspec, securerandom);
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j) {
        return cipher.engineUpdate(abyte0, i, j);
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
            throws ShortBufferException {
        return cipher.engineUpdate(abyte0, i, j, abyte1, k);
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j) throws IllegalBlockSizeException,
            BadPaddingException {
        return cipher.engineDoFinal(abyte0, i, j);
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(abyte0, i, j, abyte1, k);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        try {
            byte abyte0[] = key.getEncoded();
            if (abyte0 == null || abyte0.length == 0)
                throw new InvalidKeyException(strings[14]);
            return engineDoFinal(abyte0, 0, abyte0.length);
        } catch (BadPaddingException _ex) {
            return null;
        }
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key key = null;
        byte abyte1[];
        try {
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        } catch (BadPaddingException _ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException _ex) {
            throw new InvalidKeyException();
        }
        switch (i) {
        case 1:
            key = ConstructKeys.decodePublicKey(abyte1, s);
            break;

        case 2:
            key = ConstructKeys.decodePrivateKey(abyte1, s);
            break;

        case 3:
            key = ConstructKeys.makeSecretKey(abyte1, s);
            break;
        }
        return key;
    }

    // Decodes the XOR-masked message strings.
    static {
        String as[] = new String[16];
        int i = 0;
        String s = "";
        int j = -1;
        decode:
        do {
            String s1 = s;
            int k = j;
            char ac[] = s1.toCharArray();
            int l = ac.length;
            for (int i1 = 0; i1 < l; i1++) {
                int ai[] = {112, 35, 115, 96, 47};
                ac[i1] ^= ai[i1 % 5];
            }

            String s4 = new String(ac);
            switch (k) {
            default:
                as[i] = s4.intern();
                i = 1;
                s = "";
                j = 0;
                break;

            case 0:
                as[i] = s4.intern();
                i = 2;
                s = "";
                j = 1;
                break;

            case 1:
                as[i] = s4.intern();
                i = 3;
                s = "";
                j = 2;
                break;

            case 2:
                as[i] = s4.intern();
                i = 4;
                s = "";
                j = 3;
                break;

            case 3:
                as[i] = s4.intern();
                i = 5;
                s = "";
                j = 4;
                break;

            case 4:
                as[i] = s4.intern();
                i = 6;
                s = "";
                j = 5;
                break;

            case 5:
                as[i] = s4.intern();
                i = 7;
                s = "";
                j = 6;
                break;

            case 6:
                as[i] = s4.intern();
                i = 8;
                s = "";
                j = 7;
                break;

            case 7:
                as[i] = s4.intern();
                i = 9;
                s = "";
                j = 8;
                break;

            case 8:
                as[i] = s4.intern();
                i = 10;
                s = "";
                j = 9;
                break;

            case 9:
                as[i] = s4.intern();
                i = 11;
                s = "";
                j = 10;
                break;

            case 10:
                as[i] = s4.intern();
                i = 12;
                s = "";
                j = 11;
                break;

            case 11:
                as[i] = s4.intern();
                i = 13;
                s = "";
                j = 12;
                break;

            case 12:
                as[i] = s4.intern();
                i = 14;
                s = "";
                j = 13;
                break;

            case 13:
                as[i] = s4.intern();
                i = 15;
                s = "";
                j = 14;
                break;

            case 14:
                as[i] = s4.intern();
                strings = as;
                break decode;
            }
        } while (true);
    }
}
