/*
 * Holds private-key entries in memory under lower-cased aliases and reads and writes them as a
 * PKCS#12 PFX. Setting a key encrypts its PKCS#8 encoding under a password-derived key and keeps
 * the resulting EncryptedPrivateKeyInfo with an optional certificate chain and a local key id;
 * getting a key reverses that. Loading checks the PFX MAC, then rebuilds each entry's creation
 * date, chain and alias from the shrouded keys and the certificates that share their local key id.
 * Storing writes each key and its chain under the same alias and id. Set, delete, load and store
 * synchronize on the entry map, while the lookup methods do not.
 */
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

/**
 * Keystore back end that supports only key entries; certificate-only entries are refused.
 */
public class PKCS12KeyStoreV2
extends KeyStoreSpi {
    private static Date defaultDate;
    /**
     * Static, so one counter is shared by every instance in the JVM; nextAlias increments it for
     * loaded keys that have neither a friendly name nor a chain.
     */
    private static volatile int aliasCounter;
    /**
     * Created on first use in generateSalt.
     */
    private java.security.SecureRandom random;
    /**
     * Keys are always the lower-cased alias, so every lookup is case-insensitive; every value put
     * here by this class is a KeyEntry.
     */
    private Map<String, Object> entries = new HashMap<String, Object>();
    /**
     * When non-null, engineGetCertificateChain re-parses returned certificates through this
     * factory.
     */
    private CertificateFactory certFactory = null;
    /**
     * Set in the static block from a class name, and left null if loading fails; that null
     * disables re-parsing in engineGetCertificateChain.
     */
    private static Class certClass;
    /**
     * Messages and algorithm names, filled by position in the static block; methods index it
     * directly, so the order of the slots must not change.
     */
    private static final String[] strings;

    /**
     * Returns null when the alias is absent or its entry has no encrypted key. Otherwise the
     * cipher name and its salt and iteration-count parameters come from the stored algorithm id.
     * The decrypted bytes are read as PKCS#8 to choose the KeyFactory, which then rebuilds the key
     * from those same bytes. A null alias throws from toLowerCase.
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Object encryptedKey;
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry instanceof KeyEntry && (encryptedKey = ((KeyEntry)entry).encryptedKey) != null) {
            byte[] encryptedData = ((EncryptedPrivateKeyInfo)encryptedKey).getEncryptedData();
            AlgorithmId algorithmId = ((EncryptedPrivateKeyInfo)encryptedKey).getAlgorithmId();
            AlgorithmParameters algorithmParameters = algorithmId.getAlgParameters();
            try {
                SecretKey secretKey = this.deriveKey(password);
                Cipher cipher = Cipher.getInstance(algorithmId.getName());
                cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameters);
                byte[] encodedKey = cipher.doFinal(encryptedData);
                PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(encodedKey);
                DerValue derValue = new DerValue(encodedKey);
                DerInputStream derInputStream = derValue.toDerInputStream();
                // Reads past the version integer so that the next element read is the private key
                // AlgorithmIdentifier.
                derInputStream.getInteger();
                DerValue[] derValueArray = derInputStream.getSequence(2);
                // Only the OID of the AlgorithmIdentifier is used, and its name selects the
                // KeyFactory, so an OID with no registered factory fails here.
                AlgorithmId keyAlgorithmId = new AlgorithmId(derValueArray[0].getOID());
                KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithmId.getName());
                return keyFactory.generatePrivate(pKCS8EncodedKeySpec);
            }
            catch (Exception exception) {
                // Every failure ends here, whether it is a wrong password that breaks the padding
                // or an unknown algorithm. The trace goes to standard error, and the cause is kept
                // on the UnrecoverableKeyException.
                exception.printStackTrace();
                UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[3] + exception.getMessage());
                unrecoverableKeyException.initCause(exception);
                throw unrecoverableKeyException;
            }
        }
        return null;
    }

    /**
     * Returns a copy of the stored array, so callers can reorder or null its slots without
     * touching the entry, though the certificate objects themselves are shared.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Object in;
        Certificate certificate;
        Certificate[] chain = null;
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry instanceof KeyEntry && ((KeyEntry)entry).chain != null) {
            chain = ((KeyEntry)entry).chain.clone();
        }
        // Re-parsing happens only when a factory is set, the class loaded, and the leaf is not
        // already of that class; the leaf alone decides for the whole chain.
        if (chain != null && this.certFactory != null && chain[0] != null && certClass != null && !certClass.isInstance(chain[0])) {
            for (int i = 0; i < chain.length; ++i) {
                if (chain[i] == null) continue;
                certificate = chain[i];
                try {
                    byte[] encoded = chain[i].getEncoded();
                    in = new ByteArrayInputStream(encoded);
                    chain[i] = this.certFactory.generateCertificate((InputStream)in);
                    continue;
                }
                catch (Exception exception) {
                    // A certificate that fails to re-encode or re-parse keeps its original object,
                    // so the chain's length and order never change.
                    chain[i] = certificate;
                }
            }
        }
        return chain;
    }

    /**
     * Returns the leaf from the stored array itself, not from a copy.
     */
    public Certificate engineGetCertificate(String alias) {
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry instanceof KeyEntry) {
            if (((KeyEntry)entry).chain == null) {
                return null;
            }
            return ((KeyEntry)entry).chain[0];
        }
        return null;
    }

    /**
     * Falls back to the epoch for unknown aliases and for entries with no date. Keys added by
     * engineSetKeyEntry get no date until they are stored and loaded again, when it is recovered
     * from the local key id.
     */
    public Date engineGetCreationDate(String alias) {
        Object entry = this.entries.get(alias.toLowerCase());
        Date date = null;
        if (entry instanceof KeyEntry) {
            date = ((KeyEntry)entry).creationDate;
        }
        return date != null ? date : new Date(0L);
    }

    /**
     * Accepts only PrivateKey objects whose getFormat matches one of two accepted names. The
     * KeyStoreExceptions thrown inside the try are caught below as well, so callers always get the
     * outer wrapper with the specific one as its cause. An existing entry under the same alias is
     * replaced.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                KeyEntry keyEntry = new KeyEntry(this);
                if (!(key instanceof PrivateKey)) {
                    throw new KeyStoreException(strings[9]);
                }
                if (key.getFormat().equals(strings[14]) || key.getFormat().equals(strings[12])) {
                    keyEntry.encryptedKey = this.encryptPrivateKey(key.getEncoded(), password);
                    if (chain != null) {
                        // A single-certificate chain skips the link check. Longer chains are cast
                        // to X509Certificate, so any other certificate type ends in the wrapped
                        // exception.
                        if (chain.length > 1 && !this.isChainValid(chain)) {
                            throw new KeyStoreException(strings[10]);
                        }
                        keyEntry.chain = chain.clone();
                    }
                    // The id is a fixed prefix followed by the current milliseconds, for example
                    // 1700000000000. engineLoad looks for the prefix and parses the text after its
                    // first five characters as the creation time, so both places must keep the
                    // same layout.
                    keyEntry.localKeyId = (strings[7] + new Date().getTime()).getBytes(strings[6]);
                    this.entries.put(alias.toLowerCase(), keyEntry);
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

    /**
     * Each call uses fresh parameters, with a new 20-byte salt and 1024 iterations. The same
     * algorithm name feeds both the parameters and the SecretKeyFactory in deriveKey.
     */
    private EncryptedPrivateKeyInfo encryptPrivateKey(byte[] encodedKey, char[] password) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            AlgorithmParameters algorithmParameters = this.createParameters(strings[16]);
            SecretKey secretKey = this.deriveKey(password);
            Cipher cipher = Cipher.getInstance(strings[30]);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, algorithmParameters);
            byte[] encryptedData = cipher.doFinal(encodedKey);
            // The recorded OID is fixed, and engineGetKey resolves its decrypting cipher from this
            // id's name. The cipher used here and this OID must therefore name the same scheme, or
            // stored keys will not decrypt.
            AlgorithmId algorithmId = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algorithmParameters.getEncoded());
            return new EncryptedPrivateKeyInfo(algorithmId, encryptedData);
        }
        catch (Exception exception) {
            UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[29] + exception.getMessage());
            unrecoverableKeyException.initCause(exception);
            throw unrecoverableKeyException;
        }
    }

    /**
     * Wraps any lookup or init failure in an IOException that keeps the cause. Because the salt is
     * new on each call, encrypting the same key twice gives different ciphertext.
     */
    private AlgorithmParameters createParameters(String algorithm) throws IOException {
        byte[] salt = this.generateSalt();
        PBEParameterSpec pBEParameterSpec = new PBEParameterSpec(salt, 1024);
        try {
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(algorithm);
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
        if (this.random == null) {
            this.random = new java.security.SecureRandom();
        }
        // The seed size fixes the salt length used by every encrypted key at 20 bytes.
        return this.random.generateSeed(20);
    }

    /**
     * Only the password goes into the spec; the salt and iteration count reach the cipher through
     * its parameters at init.
     */
    private SecretKey deriveKey(char[] password) throws IOException {
        try {
            PBEKeySpec pBEKeySpec = new PBEKeySpec(password);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(strings[16]);
            return secretKeyFactory.generateSecret(pBEKeySpec);
        }
        catch (Exception exception) {
            IOException iOException = new IOException(strings[15] + exception.getMessage());
            iOException.initCause(exception);
            throw iOException;
        }
    }

    /**
     * Checks each adjacent pair. For [leaf, intermediate, root], the leaf's issuer must equal the
     * intermediate's subject and the intermediate's issuer must equal the root's subject. The last
     * certificate's own issuer is never checked.
     */
    private boolean isChainValid(Certificate[] chain) {
        for (int i = 0; i < chain.length - 1; ++i) {
            if (((X509Certificate)chain[i]).getIssuerX500Principal().equals(((X509Certificate)chain[i + 1]).getSubjectX500Principal())) continue;
            return false;
        }
        return true;
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Pre-encoded key bytes are rejected in every case.
        throw new KeyStoreException(strings[4]);
    }

    /**
     * Both branches throw, so no certificate entry is ever stored; the message only tells whether
     * the alias already holds a key.
     */
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry instanceof KeyEntry) {
            throw new KeyStoreException(strings[0]);
        }
        throw new KeyStoreException(strings[1]);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (this.entries) {
            // Removing an absent alias leaves the map unchanged.
            this.entries.remove(alias.toLowerCase());
        }
    }

    /**
     * The enumeration reads the live key set, so it yields the lower-cased aliases.
     */
    public Enumeration engineAliases() {
        return Collections.enumeration(this.entries.keySet());
    }

    public boolean engineContainsAlias(String alias) {
        return this.entries.containsKey(alias.toLowerCase());
    }

    public int engineSize() {
        return this.entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        boolean isKeyEntry = false;
        Object entry = this.entries.get(alias.toLowerCase());
        // Since only KeyEntry values are stored, this agrees with engineContainsAlias.
        if (entry instanceof KeyEntry) {
            isKeyEntry = true;
        }
        return isKeyEntry;
    }

    public boolean engineIsCertificateEntry(String alias) {
        // Always false, matching engineSetCertificateEntry, which never stores one.
        return false;
    }

    /**
     * Compares only each entry's leaf certificate using equals. When several aliases share a leaf,
     * which one is returned depends on HashMap order.
     */
    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration enumeration = Collections.enumeration(this.entries.keySet());
        while (enumeration.hasMoreElements()) {
            String alias = (String)enumeration.nextElement();
            Object entry = this.entries.get(alias);
            if (!(entry instanceof KeyEntry) || ((KeyEntry)entry).chain == null || !((KeyEntry)entry).chain[0].equals(certificate)) continue;
            return alias;
        }
        return null;
    }

    public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // A null password throws before the try, so it is not turned into an IOException.
            if (password == null) {
                throw new IllegalArgumentException(strings[28]);
            }
            try {
                Object entry;
                PFX pFX = new PFX();
                Enumeration enumeration = Collections.enumeration(this.entries.keySet());
                while (enumeration.hasMoreElements()) {
                    String alias = (String)enumeration.nextElement();
                    entry = this.entries.get(alias);
                    if (!(entry instanceof KeyEntry)) continue;
                    // Keys are written still encrypted under the password they were set with.
                    // engineLoad later decrypts them with the store password inside
                    // findCertificateChain, so a load finds their certificates only when the two
                    // passwords match.
                    pFX.addShroudedKey(((KeyEntry)entry).encryptedKey, alias, ((KeyEntry)entry).localKeyId);
                    Certificate[] chain = ((KeyEntry)entry).chain;
                    if (chain == null) continue;
                    for (int i = 0; i < chain.length; ++i) {
                        // Each chain certificate carries its key's local key id, which is the link
                        // findCertificateChain uses to regroup them on load.
                        pFX.addCertificate(chain[i], alias, ((KeyEntry)entry).localKeyId);
                    }
                }
                pFX.protect(strings[27], password);
                pFX.encode(outputStream);
            }
            catch (Exception exception) {
                // Only the message is kept here; the original exception is not attached as a
                // cause.
                throw new IOException(strings[26] + exception.getMessage());
            }
        }
    }

    public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // A null stream or password returns with the current entries untouched. A load never
            // clears the map, so loaded aliases add to or overwrite what is already there.
            if (inputStream == null || password == null) {
                return;
            }
            byte[] data = inputStream.readAllBytes();
            PFX pFX = new PFX(data);
            if (!pFX.verifyMac(password)) {
                // A wrong password, or a PFX with a bad MAC, stops the load before any entry is
                // added.
                throw new IOException(strings[5]);
            }
            EncryptedPrivateKeyInfo[] encryptedPrivateKeyInfoArray = null;
            try {
                encryptedPrivateKeyInfoArray = pFX.getShroudedKeys(password);
            }
            catch (Exception exception) {
                throw new IOException(strings[8] + exception.getMessage());
            }
            if (encryptedPrivateKeyInfoArray != null) {
                try {
                    Certificate[] chain;
                    Date date;
                    for (int i = 0; i < encryptedPrivateKeyInfoArray.length; ++i) {
                        KeyEntry keyEntry = new KeyEntry(this);
                        keyEntry.encryptedKey = encryptedPrivateKeyInfoArray[i];
                        keyEntry.localKeyId = pFX.getLocalKeyIdOfShroudedKey(keyEntry.encryptedKey, password);
                        String keyId = new String(keyEntry.localKeyId, strings[6]);
                        date = null;
                        if (keyId.startsWith(strings[7])) {
                            try {
                                // An id that is too short or has a non-numeric tail throws, and
                                // the date then falls back to the epoch.
                                date = new Date(Long.parseLong(keyId.substring(5)));
                            }
                            catch (Exception exception) {
                                date = null;
                            }
                        }
                        if (date == null) {
                            date = new Date(0L);
                        }
                        keyEntry.creationDate = date;
                        chain = this.findCertificateChain(keyEntry.encryptedKey, keyEntry.localKeyId, password, pFX);
                        if (chain != null) {
                            keyEntry.chain = chain.clone();
                        }
                        String alias = pFX.getFriendlyNameOfShroudedKey(keyEntry.encryptedKey, password);
                        if (alias == null) {
                            // Without a friendly name, a key with no chain takes the next counter
                            // value such as 1, and one with a chain takes the leaf's serial number
                            // joined with its subject and issuer names.
                            alias = keyEntry.chain == null ? this.nextAlias() : keyEntry.chain[0].getSerialNumber().toString() + keyEntry.chain[0].getSubjectDN().toString() + keyEntry.chain[0].getIssuerDN().toString();
                        }
                        this.entries.put(alias.toLowerCase(), keyEntry);
                    }
                }
                catch (Exception exception) {
                    // One bad key aborts the rest of the loop, but entries already put earlier in
                    // this call stay in the map.
                    throw new IOException(strings[8] + exception.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds the key from its PKCS#8 encoding through a KeyFactory from the provider named in
     * the table, so that the Signature objects below accept it.
     */
    private PrivateKey convertKey(PrivateKey privateKey) throws Exception {
        PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), strings[2]);
        return keyFactory.generatePrivate(pKCS8EncodedKeySpec);
    }

    /**
     * Candidates are only the certificates that share the key's local key id. The leaf is the
     * first one whose public key verifies a sample signed by the decrypted key. Returns null when
     * no candidate matches, including when the key's algorithm is not one of the handled groups.
     */
    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo, byte[] localKeyId, char[] password, PFX pFX) throws Exception {
        Signature signature;
        Certificate certificate;
        Certificate keyCertificate = null;
        Certificate[] certificates = pFX.getCertificatesByLocalKeyId(password, localKeyId);
        if (certificates != null) {
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(encryptedPrivateKeyInfo.decrypt(password));
            PrivateKey privateKey = this.convertKey(privateKeyInfo);
            String algorithm = privateKey.getAlgorithm();
            String sample = strings[17];
            // pick the certificate whose public key verifies a signature made with the private key
            for (int i = 0; i < certificates.length; ++i) {
                certificate = certificates[i];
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
                signature.update(sample.getBytes());
                byte[] signatureBytes = signature.sign();
                signature.initVerify(certificate.getPublicKey());
                signature.update(sample.getBytes());
                if (signature.verify(signatureBytes)) {
                    keyCertificate = certificate;
                    break;
                }
            }
        }
        if (keyCertificate == null) {
            return null;
        }
        try {
            // Verifying succeeds only for a self-signed leaf, which is returned alone; any failure
            // falls through to building the chain.
            keyCertificate.verify(keyCertificate.getPublicKey());
            return new Certificate[]{keyCertificate};
        }
        catch (Exception exception) {
            boolean reachedRoot = false;
            certificate = keyCertificate;
            LinkedList<Certificate> chainList = new LinkedList<Certificate>();
            chainList.add(keyCertificate);
            Principal issuer = ((X509Certificate)certificate).getIssuerDN();
            // walk issuer links until a self-issued certificate is reached
            for (int i = 0; !reachedRoot && i < certificates.length; ++i) {
                Principal principal = ((X509Certificate)certificates[i]).getSubjectDN();
                // Skips certificates already in the list, so issuer cycles cannot loop forever.
                if (!principal.equals(issuer) || chainList.contains(certificates[i])) continue;
                chainList.add(certificates[i]);
                issuer = ((X509Certificate)certificates[i]).getIssuerDN();
                if (principal.equals(issuer)) {
                    reachedRoot = true;
                }
                i = -1;
            }
            Certificate[] chain = new Certificate[chainList.size()];
            for (int i = 0; i < chain.length; ++i) {
                chain[i] = chainList.get(i);
            }
            chainList.clear();
            return chain;
        }
    }

    private String nextAlias() {
        // The increment comes first, so the first generated alias is 1.
        ++aliasCounter;
        return String.valueOf(aliasCounter);
    }

    /**
     * A one-character string has its only char flipped with 17, and longer strings pass through
     * unchanged to xorToString.
     */
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char)(cArray[0] ^ 17);
        }
        return cArray;
    }

    /**
     * Flips each char in place with a key that repeats every five positions, and returns the
     * interned result.
     */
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
        // Fills all 31 slots through the two helpers in index order.
        for (int i = 0; i < table.length; ++i) {
            table[i] = xorToString(toXorChars(""));
        }
        strings = table;
        defaultDate = new Date(0L);
        aliasCounter = 0;
        certClass = null;
        String className = xorToString(toXorChars(""));
        try {
            // Any failure is ignored and leaves certClass null.
            certClass = Class.forName(className);
        }
        catch (Exception exception) {
        }
    }
}
