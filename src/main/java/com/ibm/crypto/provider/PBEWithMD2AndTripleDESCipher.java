/*
 * Implements a password-based cipher that turns a password key, an 8-byte salt and an iteration
 * count into 24 bytes of triple-DES key material plus an IV, then hands all data processing to a
 * wrapped DESedeCipher. The three engineInit overloads all end in the AlgorithmParameterSpec
 * version, which derives the key and initializes the inner cipher; update, doFinal, wrap and
 * unwrap simply forward to that inner cipher. The salt and iterationCount fields are shared state:
 * init writes them and engineGetParameters reads them back. Every message and algorithm name comes
 * from the STRINGS table, which the static initializer fills once.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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

    // PBEWithMD2AndTripleDES
    public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {

        // cipher
        protected DESedeCipher cipher;
        // iteration count
        protected int iterationCount = 10;
        // 8 byte salt
        protected byte[] salt;

        /**
         * Sixteen strings built at class load; indices 0 through 15 are all written before the
         * table is published, and the rest of the class reads them only by index.
         */
        private static final String[] STRINGS;
        static {
            // decode the string table, one entry per pass
            String[] table = new String[16];
            // target always refers to the same array as table, so every branch below writes into
            // the array that is finally published.
            String[] target = table;

            int index = 0;
            String s = "";
            // Starting at -1 sends the first pass to the default branch, which fills index 0; each
            // numbered state then fills the next index, so state n writes index n+1.
            int state = -1;

            while (true) {
                int current = state;
                char[] chars = s.toCharArray();
                int length = chars.length;
                // Each character is XORed with a mask chosen by its position, so the result has
                // the same length as the input string.
                for (int pos = 0; length > pos; pos++) {
                    char ch = chars[pos];
                    int mask;
                    // The five masks repeat in a cycle of five positions; for example, positions
                    // 0, 5 and 10 all use the first mask and position 7 uses the third.
                    switch (pos % 5) {
                        case 0:
                            mask = 88;
                            break;

                        case 1:
                            mask = 93;
                            break;

                        case 2:
                            mask = 40;
                            break;

                        case 3:
                            mask = 10;
                            break;

                        default:
                            mask = 104;
                            break;
                    }
                    chars[pos] = (char) (ch ^ mask);
                }
                // Interning makes equal table entries share one instance; callers compare them
                // with equals or equalsIgnoreCase in any case.
                String decoded = new String(chars).intern();

                // Each case stores the decoded string at the current index, loads the next source,
                // advances index by one and moves to the next state; continue repeats the while
                // loop for that next entry.
                switch (current) {
                    case 0:
                        target[index] = decoded;
                        target = table;
                        index = 2;
                        s = "";
                        state = 1;
                        continue;

                    case 1:
                        target[index] = decoded;
                        target = table;
                        index = 3;
                        s = "";
                        state = 2;
                        continue;

                    case 2:
                        target[index] = decoded;
                        target = table;
                        index = 4;
                        s = "";
                        state = 3;
                        continue;

                    case 3:
                        target[index] = decoded;
                        target = table;
                        index = 5;
                        s = "";
                        state = 4;
                        continue;

                    case 4:
                        target[index] = decoded;
                        target = table;
                        index = 6;
                        s = "";
                        state = 5;
                        continue;

                    case 5:
                        target[index] = decoded;
                        target = table;
                        index = 7;
                        s = "";
                        state = 6;
                        continue;

                    case 6:
                        target[index] = decoded;
                        target = table;
                        index = 8;
                        s = "";
                        state = 7;
                        continue;

                    case 7:
                        target[index] = decoded;
                        target = table;
                        index = 9;
                        s = "";
                        state = 8;
                        continue;

                    case 8:
                        target[index] = decoded;
                        target = table;
                        index = 10;
                        s = "";
                        state = 9;
                        continue;

                    case 9:
                        target[index] = decoded;
                        target = table;
                        index = 11;
                        s = "";
                        state = 10;
                        continue;

                    case 10:
                        target[index] = decoded;
                        target = table;
                        index = 12;
                        s = "";
                        state = 11;
                        continue;

                    case 11:
                        target[index] = decoded;
                        target = table;
                        index = 13;
                        s = "";
                        state = 12;
                        continue;

                    case 12:
                        target[index] = decoded;
                        target = table;
                        index = 14;
                        s = "";
                        state = 13;
                        continue;

                    case 13:
                        target[index] = decoded;
                        target = table;
                        index = 15;
                        s = "";
                        state = 14;
                        continue;

                    // The last state fills index 15 and only then assigns STRINGS, so the final
                    // field never refers to a partly filled table.
                    case 14:
                        target[index] = decoded;
                        STRINGS = table;
                        break;

                    default:
                        target[index] = decoded;
                        target = table;
                        index = 1;
                        s = "";
                        state = 0;
                        continue;
                }
                // Reached only after state 14; every other branch continues, so this is the single
                // exit from the loop.
                break;
            }
        }

        // create a new PBEWithMD2AndTripleDES object.
        public PBEWithMD2AndTripleDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
            // Construction fails with a SecurityException unless the provider allows this class;
            // otherwise the inner cipher is created with its mode and padding fixed once.
            if (!IBMJCE.isAllowed(getClass())) {
                throw new SecurityException(STRINGS[10]);
            } else {
                cipher = new DESedeCipher();
                // The inner cipher's mode and padding are set here and never changed later,
                // because engineSetMode and engineSetPadding below only validate their arguments.
                cipher.engineSetMode(STRINGS[9]);
                cipher.engineSetPadding(STRINGS[11]);
                return;
            }
        }

        protected void engineSetMode(String s)
            throws NoSuchAlgorithmException {
            // A null mode or one matching the fixed mode, ignoring case, is accepted and has no
            // effect; any other mode is rejected with the requested name appended to the message.
            if (s != null && !s.equalsIgnoreCase(STRINGS[9])) {
                throw new NoSuchAlgorithmException(STRINGS[8] + s);
            } else {
                return;
            }
        }

        protected void engineSetPadding(String s)
            throws NoSuchPaddingException {
            // The padding check works the same way: null or the fixed padding is a no-op, and
            // anything else throws NoSuchPaddingException.
            if (s != null && !s.equalsIgnoreCase(STRINGS[11])) {
                throw new NoSuchPaddingException(STRINGS[13] + s);
            } else {
                return;
            }
        }

        /**
         * Block size, output size and IV all come from the inner cipher; the IV reflects whatever
         * the last engineInit derived.
         */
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
            // Without a salt there is nothing to report, so this returns null until an init has
            // set one.
            if (salt == null) {
                return null;
            } else {
                PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
                AlgorithmParameters algorithmparameters = null;
                try {
                    // Lookup failures become RuntimeException because this method's signature
                    // declares no checked exceptions.
                    algorithmparameters = AlgorithmParameters.getInstance(STRINGS[1], STRINGS[6]);
                } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                    throw new RuntimeException(STRINGS[15]); 
                } catch (NoSuchProviderException nosuchproviderexception) {
                    throw new RuntimeException(STRINGS[15]); 
                }

                try {
                    // Packs the current salt and iteration count into an AlgorithmParameters
                    // object, so parameters fetched after an encrypt init can later be passed back
                    // for a matching decrypt.
                    algorithmparameters.init(pbeparameterspec);
                } catch (InvalidParameterSpecException invalidparameterspecexception) {
                    throw new RuntimeException(STRINGS[14]);
                }

                return algorithmparameters;
            }
        }

        protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
            // With no parameters, decrypt and unwrap are refused here, because they need the salt
            // and count that encryption used.
            if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException(STRINGS[7]);
            }
            try {
                // Delegates with a null spec, which makes the main init generate a fresh random
                // salt; a parameter exception is rethrown as RuntimeException because this
                // signature cannot declare it.
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
                throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
            }
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            // Decryption needs the salt and iteration count used for encryption, so a null spec is
            // rejected for DECRYPT_MODE.
            if (opmode == Cipher.DECRYPT_MODE && param == null) {
                throw new InvalidAlgorithmParameterException(STRINGS[7]);
            } else {
                try {
                    // The key's algorithm name, upper-cased, must start with the same table entry
                    // that names the parameter algorithm; a null key or any other algorithm falls
                    // through to InvalidKeyException.
                    if (key != null && key.getAlgorithm().toUpperCase().startsWith(STRINGS[1])) {
                        byte password[] = key.getEncoded();
                        // With no spec, a fresh 8-byte salt comes from the supplied SecureRandom,
                        // and iterationCount keeps its current value: 10 at first, or the last
                        // count an earlier init supplied.
                        if (param == null) {
                            salt = new byte[8];
                            random.nextBytes(salt);
                        } else if (param instanceof PBEParameterSpec) {
                            salt = ((PBEParameterSpec) param).getSalt();
                            // The derivation below splits the salt into two 4-byte halves, so any
                            // salt length other than 8 is rejected.
                            if (salt.length != 8) {
                                throw new InvalidAlgorithmParameterException(STRINGS[3]);
                            }

                            iterationCount = ((PBEParameterSpec) param).getIterationCount();
                            // A count of zero or less is rejected; with zero rounds the digest
                            // loop would never run and the salt half itself would become key
                            // material.
                            if (iterationCount <= 0) {
                                throw new InvalidAlgorithmParameterException(STRINGS[3]);
                            }
                        } else {
                            throw new InvalidAlgorithmParameterException(STRINGS[5]);
                        }

                        MessageDigest messagedigest = MessageDigest.getInstance(STRINGS[2], STRINGS[6]);
                        int j;
                        // The loop stops at the first byte where the two halves differ, so j
                        // reaches 4 only when both 4-byte halves are identical.
                        for (j = 0; j < 4; j++) {
                            if (salt[j] != salt[j + 4]) {
                                break;
                            }
                        }

                        // Only identical halves lead into this step, which rearranges bytes 0 to 3
                        // of the salt in place and leaves bytes 4 to 7 as they were.
                        if (j == 4) {
                            for (int k = 0; k < 2; k++) {
                                byte saltTmp = salt[k];
                                salt[k] = salt[3 - k];
                                salt[2] = saltTmp;
                            }

                        }
                        byte keyBytes[] = null;
                        DESedeKey desedekey = null;
                        IvParameterSpec ivparameterspec = null;
                        // Two derivation passes: pass 0 starts from salt bytes 0 to 3 and pass 1
                        // from bytes 4 to 7, and each pass repeatedly digests the previous value
                        // followed by the password.
                        for (int l = 0; l < 2; l++) {
                            byte digest[] = new byte[salt.length / 2];
                            System.arraycopy(salt, l * (salt.length / 2), digest, 0, digest.length);
                            // Each round feeds the previous output and the password through the
                            // same MessageDigest; digest() resets it, so every round starts clean.
                            for (int n = 0; n < iterationCount; n++) {
                                messagedigest.update(digest);
                                messagedigest.update(password);
                                digest = messagedigest.digest();
                            }

                            // The first pass's full digest fills the start of the 24-byte key
                            // buffer.
                            if (l == 0) {
                                keyBytes = new byte[24];
                                System.arraycopy(digest, 0, keyBytes, 0, digest.length);
                            } else {
                                // The first half of the second digest completes the key; with a
                                // 16-byte digest, bytes 0 to 15 come from pass 0 and bytes 16 to
                                // 23 from pass 1.
                                System.arraycopy(digest, 0, keyBytes, digest.length, digest.length / 2);
                                // The second half of the same digest becomes the IV, so with a
                                // 16-byte digest the IV is its bytes 8 to 15.
                                ivparameterspec = new IvParameterSpec(digest, digest.length / 2, digest.length / 2);
                            }
                        }

                        // The encoded password copy is overwritten with zeros once both passes no
                        // longer need it.
                        Arrays.fill(password, (byte) 0);
                        desedekey = new DESedeKey(keyBytes);
                        // The derived key and IV go to the inner cipher in the caller's opmode, so
                        // encrypt and decrypt run the same derivation and differ only in the mode
                        // passed here.
                        cipher.engineInit(opmode, desedekey, ivparameterspec, random);
                    } else {
                        throw new InvalidKeyException(STRINGS[4]);
                    }
                } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                    // Missing digest algorithm or provider is rethrown unchecked, since the
                    // declared exceptions cover only key and parameter problems.
                    throw new RuntimeException(nosuchalgorithmexception.getMessage());
                } catch (NoSuchProviderException nosuchproviderexception) {
                    throw new RuntimeException(nosuchproviderexception.getMessage());
                }
                return;
            }
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            PBEParameterSpec pbeparameterspec = null;
            // A null params object passes a null spec through, which leads to the random-salt path
            // or, for decryption, to rejection.
            if (params != null) {
                try {
                    // Parameters that cannot produce a PBEParameterSpec are reported as an
                    // invalid-parameter error rather than the unchecked lookup failure.
                    pbeparameterspec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
                } catch (InvalidParameterSpecException invalidparameterspecexception) {
                    throw new InvalidAlgorithmParameterException(STRINGS[12]);
                }
            }
            engineInit(opmode, key, pbeparameterspec, random);
        }

        /**
         * Both update forms pass data straight to the inner cipher, which buffers partial blocks.
         */
        protected byte[] engineUpdate(byte[] input, int inputOff, int inputLen) {
            return cipher.engineUpdate(input, inputOff, inputLen);
        }

        protected int engineUpdate(byte[] input, int inputOff, int inputLen, byte output[], int outputOff)
            throws ShortBufferException {
            return cipher.engineUpdate(input, inputOff, inputLen, output, outputOff);
        }

        protected byte[] engineDoFinal(byte[] input, int inputOff, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
            return cipher.engineDoFinal(input, inputOff, inputLen);
        }

        protected int engineDoFinal(byte[] input, int inputOff, int inputLen, byte output[], int outputOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.engineDoFinal(input, inputOff, inputLen, output, outputOff);
        }

        /**
         * Reports 168 for any key without inspecting it, which is three 56-bit DES keys.
         */
        protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
            return 168;
        }

        protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
            byte wrappedKey[] = null;
            try {
                byte encodedKey[] = key.getEncoded();
                // A key with no encoding or an empty encoding cannot be wrapped and is rejected
                // before any encryption.
                if (encodedKey == null || encodedKey.length == 0) {
                    throw new InvalidKeyException(STRINGS[0]);
                }

                // Wrapping is a single doFinal over the encoded key bytes with the already
                // initialized inner cipher.
                wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
            } catch (BadPaddingException badpaddingexception) {
                // A padding failure leaves the result null, so a caller gets null rather than an
                // exception in that case.
                wrappedKey = null;
            }

            return wrappedKey;
        }

        protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
            Key key = null;
            byte encodedKey[] = null;
            try {
                // Padding and block-size failures while decrypting are both reported as
                // InvalidKeyException with no message.
                encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            } catch (BadPaddingException badpaddingexception) {
                throw new InvalidKeyException();
            } catch (IllegalBlockSizeException illegalblocksizeexception) {
                throw new InvalidKeyException();
            }
            // The decrypted bytes are rebuilt into a public, private or secret key according to
            // the requested type; any other type value leaves key null, and null is returned.
            switch (wrappedKeyType) {
                case Cipher.PUBLIC_KEY:
                    key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
                    break;

                case Cipher.PRIVATE_KEY:
                    key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
                    break;

                case Cipher.SECRET_KEY:
                    key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
                    break;
            }
            return key;
        }
    }
