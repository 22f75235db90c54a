package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2
extends KeyStoreSpi {
    private static Date defaultDate;
    private static volatile int aliasCounter;
    private java.security.SecureRandom random;
    private Map<String, Object> entries = new HashMap<String, Object>();
    private CertificateFactory certFactory = null;
    private static Class certClass;
    private static final String[] strings;

    public Key engineGetKey(String string, char[] cArray) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Object object;
        Object object3 = this.entries.get(string.toLowerCase());
        if (object3 instanceof KeyEntry && (object = ((KeyEntry)object3).encryptedKey) != null) {
            byte[] byArray = ((EncryptedPrivateKeyInfo)object).getEncryptedData();
            AlgorithmId algorithmId = ((EncryptedPrivateKeyInfo)object).getAlgorithmId();
            AlgorithmParameters algorithmParameters = algorithmId.getAlgParameters();
            try {
                SecretKey secretKey = this.deriveKey(cArray);
                Cipher cipher = Cipher.getInstance(algorithmId.getName());
                cipher.init(2, secretKey, algorithmParameters);
                byte[] byArray2 = cipher.doFinal(byArray);
                PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(byArray2);
                DerValue derValue = new DerValue(byArray2);
                DerInputStream derInputStream = derValue.toDerInputStream();
                derInputStream.getInteger();
                DerValue[] derValueArray = derInputStream.getSequence(2);
                AlgorithmId algorithmId2 = new AlgorithmId(derValueArray[0].getOID());
                KeyFactory keyFactory = KeyFactory.getInstance(algorithmId2.getName());
                return keyFactory.generatePrivate(pKCS8EncodedKeySpec);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[3] + exception.getMessage());
                unrecoverableKeyException.initCause(exception);
                throw unrecoverableKeyException;
            }
        }
        return null;
    }

    public Certificate[] engineGetCertificateChain(String string) {
        Object object;
        Certificate certificate;
        Certificate[] certificateArray = null;
        Object object3 = this.entries.get(string.toLowerCase());
        if (object3 instanceof KeyEntry && ((KeyEntry)object3).chain != null) {
            certificateArray = ((KeyEntry)object3).chain.clone();
        }
        if (certificateArray != null && this.certFactory != null && certificateArray[0] != null && certClass != null && !certClass.isInstance(certificateArray[0])) {
            for (int i = 0; i < certificateArray.length; ++i) {
                if (certificateArray[i] == null) continue;
                certificate = certificateArray[i];
                try {
                    byte[] byArray = certificateArray[i].getEncoded();
                    object = new ByteArrayInputStream(byArray);
                    certificateArray[i] = this.certFactory.generateCertificate((InputStream)object);
                    continue;
                }
                catch (Exception exception) {
                    certificateArray[i] = certificate;
                }
            }
        }
        return certificateArray;
    }

    public Certificate engineGetCertificate(String string) {
        Object object = this.entries.get(string.toLowerCase());
        if (object instanceof KeyEntry) {
            if (((KeyEntry)object).chain == null) {
                return null;
            }
            return ((KeyEntry)object).chain[0];
        }
        return null;
    }

    public Date engineGetCreationDate(String string) {
        Object object = this.entries.get(string.toLowerCase());
        Date date = null;
        if (object instanceof KeyEntry) {
            date = ((KeyEntry)object).creationDate;
        }
        return date != null ? date : new Date(0L);
    }

    public void engineSetKeyEntry(String string, Key object, char[] cArray, Certificate[] certificateArray) throws KeyStoreException {
        Map<String, Object> map = this.entries;
        synchronized (map) {
            try {
                KeyEntry keyEntry = new KeyEntry(this);
                if (!(object instanceof PrivateKey)) {
                    throw new KeyStoreException(strings[9]);
                }
                if (object.getFormat().equals(strings[14]) || object.getFormat().equals(strings[12])) {
                    keyEntry.encryptedKey = this.encryptPrivateKey(object.getEncoded(), cArray);
                    if (certificateArray != null) {
                        if (certificateArray.length > 1 && !this.isChainValid(certificateArray)) {
                            throw new KeyStoreException(strings[10]);
                        }
                        keyEntry.chain = certificateArray.clone();
                    }
                    keyEntry.localKeyId = (strings[7] + new Date().getTime()).getBytes(strings[6]);
                    this.entries.put(string.toLowerCase(), keyEntry);
                } else {
                    throw new KeyStoreException(strings[11]);
                }
            }
            catch (Exception exception) {
                KeyStoreException keyStoreException = new KeyStoreException(strings[13] + exception);
                keyStoreException.initCause(exception);
                throw keyStoreException;
            }
        }
    }

    private EncryptedPrivateKeyInfo encryptPrivateKey(byte[] byArray, char[] cArray) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            AlgorithmParameters algorithmParameters = this.createParameters(strings[16]);
            SecretKey secretKey = this.deriveKey(cArray);
            Cipher cipher = Cipher.getInstance(strings[30]);
            cipher.init(1, secretKey, algorithmParameters);
            byte[] byArray2 = cipher.doFinal(byArray);
            AlgorithmId algorithmId = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algorithmParameters.getEncoded());
            return new EncryptedPrivateKeyInfo(algorithmId, byArray2);
        }
        catch (Exception exception) {
            UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[29] + exception.getMessage());
            unrecoverableKeyException.initCause(exception);
            throw unrecoverableKeyException;
        }
    }

    private AlgorithmParameters createParameters(String string) throws IOException {
        byte[] byArray = this.generateSalt();
        PBEParameterSpec pBEParameterSpec = new PBEParameterSpec(byArray, 1024);
        try {
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(string);
            algorithmParameters.init(pBEParameterSpec);
            return algorithmParameters;
        }
        catch (Exception exception) {
            IOException iOException = new IOException(strings[25] + exception.getMessage());
            iOException.initCause(exception);
            throw iOException;
        }
    }

    private byte[] generateSalt() {
        byte[] byArray = new byte[20];
        if (this.random == null) {
            this.random = new java.security.SecureRandom();
        }
        return this.random.generateSeed(20);
    }

    private SecretKey deriveKey(char[] cArray) throws IOException {
        try {
            PBEKeySpec pBEKeySpec = new PBEKeySpec(cArray);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(strings[16]);
            return secretKeyFactory.generateSecret(pBEKeySpec);
        }
        catch (Exception exception) {
            IOException iOException = new IOException(strings[15] + exception.getMessage());
            iOException.initCause(exception);
            throw iOException;
        }
    }

    private boolean isChainValid(Certificate[] certificateArray) {
        for (int i = 0; i < certificateArray.length - 1; ++i) {
            if (((X509Certificate)certificateArray[i]).getIssuerX500Principal().equals(((X509Certificate)certificateArray[i + 1]).getSubjectX500Principal())) continue;
            return false;
        }
        return true;
    }

    public void engineSetKeyEntry(String string, byte[] byArray, Certificate[] certificateArray) throws KeyStoreException {
        throw new KeyStoreException(strings[4]);
    }

    public void engineSetCertificateEntry(String string, Certificate certificate) throws KeyStoreException {
        Object object = this.entries.get(string.toLowerCase());
        if (object instanceof KeyEntry) {
            throw new KeyStoreException(strings[0]);
        }
        throw new KeyStoreException(strings[1]);
    }

    public void engineDeleteEntry(String string) throws KeyStoreException {
        Map<String, Object> map = this.entries;
        synchronized (map) {
            this.entries.remove(string.toLowerCase());
        }
    }

    public Enumeration engineAliases() {
        return Collections.enumeration(this.entries.keySet());
    }

    public boolean engineContainsAlias(String string) {
        return this.entries.containsKey(string.toLowerCase());
    }

    public int engineSize() {
        return this.entries.size();
    }

    public boolean engineIsKeyEntry(String string) {
        boolean bl = false;
        Object object = this.entries.get(string.toLowerCase());
        if (object instanceof KeyEntry) {
            bl = true;
        }
        return bl;
    }

    public boolean engineIsCertificateEntry(String string) {
        return false;
    }

    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration enumeration = Collections.enumeration(this.entries.keySet());
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            Object object = this.entries.get(string);
            if (!(object instanceof KeyEntry) || ((KeyEntry)object).chain == null || !((KeyEntry)object).chain[0].equals(certificate)) continue;
            return string;
        }
        return null;
    }

    public void engineStore(OutputStream outputStream, char[] cArray) throws IOException, NoSuchAlgorithmException, CertificateException {
        Map<String, Object> map = this.entries;
        synchronized (map) {
            if (cArray == null) {
                throw new IllegalArgumentException(strings[28]);
            }
            try {
                Object object;
                PFX pFX = new PFX();
                Enumeration enumeration = Collections.enumeration(this.entries.keySet());
                while (enumeration.hasMoreElements()) {
                    String string = (String)enumeration.nextElement();
                    object = this.entries.get(string);
                    if (!(object instanceof KeyEntry)) continue;
                    pFX.addShroudedKey(((KeyEntry)object).encryptedKey, string, ((KeyEntry)object).localKeyId);
                    Certificate[] certificateArray = ((KeyEntry)object).chain;
                    if (certificateArray == null) continue;
                    for (int i = 0; i < certificateArray.length; ++i) {
                        pFX.addCertificate(certificateArray[i], string, ((KeyEntry)object).localKeyId);
                    }
                }
                pFX.protect(strings[27], cArray);
                pFX.encode(outputStream);
            }
            catch (Exception exception) {
                throw new IOException(strings[26] + exception.getMessage());
            }
        }
    }

    public void engineLoad(InputStream inputStream, char[] cArray) throws IOException, NoSuchAlgorithmException, CertificateException {
        Map<String, Object> map = this.entries;
        synchronized (map) {
            if (inputStream == null || cArray == null) {
                return;
            }
            byte[] byArray = inputStream.readAllBytes();
            PFX pFX = new PFX(byArray);
            if (!pFX.verifyMac(cArray)) {
                throw new IOException(strings[5]);
            }
            EncryptedPrivateKeyInfo[] encryptedPrivateKeyInfoArray = null;
            try {
                encryptedPrivateKeyInfoArray = pFX.getShroudedKeys(cArray);
            }
            catch (Exception exception) {
                throw new IOException(strings[8] + exception.getMessage());
            }
            if (encryptedPrivateKeyInfoArray != null) {
                try {
                    Certificate[] certificateArray;
                    Date date;
                    for (int i = 0; i < encryptedPrivateKeyInfoArray.length; ++i) {
                        KeyEntry keyEntry = new KeyEntry(this);
                        keyEntry.encryptedKey = encryptedPrivateKeyInfoArray[i];
                        keyEntry.localKeyId = pFX.getLocalKeyIdOfShroudedKey(keyEntry.encryptedKey, cArray);
                        String string = new String(keyEntry.localKeyId, strings[6]);
                        date = null;
                        if (string.startsWith(strings[7])) {
                            try {
                                date = new Date(Long.parseLong(string.substring(5)));
                            }
                            catch (Exception exception) {
                                date = null;
                            }
                        }
                        if (date == null) {
                            date = new Date(0L);
                        }
                        keyEntry.creationDate = date;
                        certificateArray = this.findCertificateChain(keyEntry.encryptedKey, keyEntry.localKeyId, cArray, pFX);
                        if (certificateArray != null) {
                            keyEntry.chain = certificateArray.clone();
                        }
                        String string2 = pFX.getFriendlyNameOfShroudedKey(keyEntry.encryptedKey, cArray);
                        if (string2 == null) {
                            string2 = keyEntry.chain == null ? this.nextAlias() : keyEntry.chain[0].getSerialNumber().toString() + keyEntry.chain[0].getSubjectDN().toString() + keyEntry.chain[0].getIssuerDN().toString();
                        }
                        this.entries.put(string2.toLowerCase(), keyEntry);
                    }
                }
                catch (Exception exception) {
                    throw new IOException(strings[8] + exception.getMessage());
                }
            }
        }
    }

    private PrivateKey convertKey(PrivateKey privateKey) throws Exception {
        PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), strings[2]);
        return keyFactory.generatePrivate(pKCS8EncodedKeySpec);
    }

    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo, byte[] byArray, char[] cArray, PFX pFX) throws Exception {
        Signature signature;
        Certificate certificate;
        Certificate certificate2 = null;
        Certificate[] certificateArray = pFX.getCertificatesByLocalKeyId(cArray, byArray);
        if (certificateArray != null) {
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(encryptedPrivateKeyInfo.decrypt(cArray));
            PrivateKey privateKey = this.convertKey(privateKeyInfo);
            String algorithm = privateKey.getAlgorithm();
            String string2 = strings[17];
            // pick the certificate whose public key verifies a signature made with the private key
            for (int i = 0; i < certificateArray.length; ++i) {
                certificate = certificateArray[i];
                signature = null;
                if (algorithm.equalsIgnoreCase(strings[23]) || algorithm.equalsIgnoreCase(strings[21])) {
                    signature = Signature.getInstance(strings[20], strings[2]);
                } else if (algorithm.equalsIgnoreCase(strings[22])) {
                    signature = Signature.getInstance(strings[19], strings[2]);
                } else if (algorithm.equalsIgnoreCase(strings[18])) {
                    signature = Signature.getInstance(strings[24], strings[2]);
                }
                if (signature == null) continue;	// no signature to match this key's algorithm
                signature.initSign(privateKey);
                signature.update(string2.getBytes());
                byte[] byArray2 = signature.sign();
                signature.initVerify(certificate.getPublicKey());
                signature.update(string2.getBytes());
                if (signature.verify(byArray2)) {
                    certificate2 = certificate;
                    break;
                }
            }
        }
        if (certificate2 == null) {
            return null;
        }
        try {
            certificate2.verify(certificate2.getPublicKey());
            return new Certificate[]{certificate2};
        }
        catch (Exception exception) {
            boolean bl = false;
            certificate = certificate2;
            LinkedList<Certificate> linkedList2 = new LinkedList<Certificate>();
            linkedList2.add(certificate2);
            Principal issuer = ((X509Certificate)certificate).getIssuerDN();
            // walk issuer links until a self-issued certificate is reached
            for (int i = 0; !bl && i < certificateArray.length; ++i) {
                Principal principal = ((X509Certificate)certificateArray[i]).getSubjectDN();
                if (!principal.equals(issuer) || linkedList2.contains(certificateArray[i])) continue;
                linkedList2.add(certificateArray[i]);
                issuer = ((X509Certificate)certificateArray[i]).getIssuerDN();
                if (principal.equals(issuer)) {
                    bl = true;
                }
                i = -1;
            }
            Certificate[] certificateArray2 = new Certificate[linkedList2.size()];
            for (int i = 0; i < certificateArray2.length; ++i) {
                certificateArray2[i] = linkedList2.get(i);
            }
            linkedList2.clear();
            return certificateArray2;
        }
    }

    private String nextAlias() {
        ++aliasCounter;
        return String.valueOf(aliasCounter);
    }

    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char)(cArray[0] ^ 17);
        }
        return cArray;
    }

    private static String xorToString(char[] cArray) {
        char[] cArray2 = cArray;
        int n = cArray2.length;
        int n2 = 0;
        while (n2 < n) {
            int n3;
            char c = cArray2[n2];
            switch (n2 % 5) {
                case 0: {
                    n3 = 90;
                    break;
                }
                case 1: {
                    n3 = 74;
                    break;
                }
                case 2: {
                    n3 = 74;
                    break;
                }
                case 3: {
                    n3 = 78;
                    break;
                }
                default: {
                    n3 = 17;
                }
            }
            cArray2[n2] = (char)(c ^ n3);
            ++n2;
        }
        return new String(cArray2).intern();
    }

    static {
        // decode the string table
        String[] table = new String[31];
        for (int i = 0; i < table.length; ++i) {
            table[i] = xorToString(toXorChars(""));
        }
        strings = table;
        defaultDate = new Date(0L);
        aliasCounter = 0;
        certClass = null;
        String className = xorToString(toXorChars(""));
        try {
            certClass = Class.forName(className);
        }
        catch (Exception exception) {
        }
    }
}
