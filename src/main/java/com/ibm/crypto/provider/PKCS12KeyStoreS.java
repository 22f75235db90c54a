/*
 * Keeps a PKCS#12 key store in memory and loads it from, or writes it to, a PFX stream. Entries
 * live in the Hashtable under their lower-cased alias; each holds either a password-protected
 * private key with its certificate chain or a single certificate, in a named or an unnamed
 * variant. engineLoad checks the PFX MAC with the password, groups keys and certificates by
 * friendly name, and pairs each private key with its certificate through buildChain, which signs
 * and verifies a fixed challenge. Items without a friendly name get an alias built from the serial
 * number and distinguished names. engineStore recovers every key with the store password and
 * writes a new PFX. The static initializer supplies the string table, the challenge bytes and the
 * certificate class; engineLoad also sets certFactory, which the certificate getters use to
 * re-create certificates.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi {

    /**
     * Twenty strings filled in order by the static initializer. Every message, system property,
     * algorithm and provider name below is read from this table by index, so the decoding order
     * fixes what each index holds.
     */
    private static final String[] strings;

    /**
     * Factory used to re-create certificates; set up in engineLoad.
     */
    private CertificateFactory certFactory = null;

    /**
     * Maps the lower-cased alias to its key or certificate entry.
     */
    private Hashtable entries = new Hashtable();

    /**
     * The fixed creation date of 1 Jan 1970.  Used for all entries, overriding
     * any creation date requests.
     */
    private static java.util.Date creationDate;

    /**
     * Certificate class loaded by name in the static initializer.
     */
    private static Class certClass;

    /**
     * Data signed and verified to match a private key to its certificate.
     */
    private static final byte challengeData[];
    
   
    // decode the string table, then the challenge data and the certificate class name
    static {
    	// One slot per pass of the loop below; the loop makes exactly twenty passes.
    	String[] tempStrings = new String[20];
        String tempString="" ;
        char[] ar;
        // i starts at -1, so the first pass takes the default branch and fills slot 0. After that
        // each case k fills slot k+1 and sets i to k+1. The passes therefore fill slots 0 to 19 in
        // order, and case 18, the twentieth pass, publishes the table and leaves the loop.
        int i = -1;
        label0:
        do
        {
             // Each pass runs the current text through xorToChars and then decodeString; the
             // switch only decides which slot receives the result.
             ar= xorToChars(tempString);
            tempString= decodeString(ar);
            
            switch(i)
            {
            case 0:
                tempStrings[1] = tempString;
                tempString =  "";
                i=1;
                break;
            case 1:
                tempStrings[2] = tempString;
                tempString =  "";
                i=2;
                break;
            case 2:
                tempStrings[3] = tempString;
                tempString =  "";
                i=3;
                break;
            case 3:
                tempStrings[4] = tempString;
                tempString =  "";
                i=4;
                break;
            case 4:
                tempStrings[5] = tempString;
                tempString =  "";
                i=5;
                break;
            case 5:
                tempStrings[6] = tempString;
                tempString =  "";
                i=6;
                break;
            case 6:
                tempStrings[7] = tempString;
                tempString =  "";
                i=7;
                break;
            case 7:
                tempStrings[8] = tempString;
                tempString =  "";
                i=8;
                break;
            case 8:
                tempStrings[9] = tempString;
                tempString =  "";
                i=9;
                break;
            case 9:
                tempStrings[10] = tempString;
                tempString =  "";
                i=10;
                break;
            case 10:
                tempStrings[11] = tempString;
                tempString =  "";
                i=11;
                break;
            case 11:
                tempStrings[12] = tempString;
                tempString =  "";
                i=12;
                break;
            case 12:
                tempStrings[13] = tempString;
                tempString =  "";
                i=13;
                break;
            case 13:
                tempStrings[14] = tempString;
                tempString =  "";
                i=14;
                break;
            case 14:
                tempStrings[15] = tempString;
                tempString =  "";
                i=15;
                break;
            case 15:
                tempStrings[16] = tempString;
                tempString =  "";
                i=16;
                break;
            case 16:
                tempStrings[17] = tempString;
                tempString =  "";
                i=17;
                break;
            case 17:
                tempStrings[18] = tempString;
                tempString =  "";
                i=18;
                break;
            case 18:
                tempStrings[19] = tempString;
                // strings is final and is assigned only here, at the loop's single exit, which
                // satisfies Java's definite-assignment rule for the static field.
                strings=tempStrings;
                
                break label0;
            default:
                tempStrings[0] = tempString;
                tempString =  "";
                i=0;
                break ;
            }}
        while(true);

        // Every entry reports this same instant, whatever its alias.
        PKCS12KeyStoreS.creationDate= new java.util.Date(0);
        byte[] byteArray = null;
        String strRef = null;
        tempString = "";
        // The second loop reuses the -1 start. Its first pass (default) turns the decoded text
        // into the challenge bytes. Its second pass (case 0) treats the decoded text as a class
        // name and then exits.
        i = -1;
        
        label2:
        while(true)
        {
            strRef= decodeString(xorToChars(tempString));
            switch(i)
            {
            case 0:
                try {
                    // If the class cannot be loaded, the exception is swallowed and certClass
                    // stays null. Both certificate getters test certClass != null, so a null value
                    // turns off their re-creation step.
                    PKCS12KeyStoreS.certClass = Class.forName(strRef);
                } catch (Exception e) {
                }
                break label2;
            default:
                // String.getBytes() uses the platform default charset, so the challenge bytes
                // follow that charset; they only need to be identical for the signing and
                // verifying calls in buildChain.
                byteArray = strRef.getBytes();
                PKCS12KeyStoreS.certClass = null;
                tempString = "";
                i = 0;
                break;
            }
        }
     
        // Assigned after the loop because challengeData is final and must be set exactly once.
        challengeData = byteArray;
    }

       
/*****************************************************************************
    ALL public methods
*****************************************************************************/

    /*
     * getting the private key associated with the given alias
     */
   
    public Key engineGetKey(String alias, char password[])
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        Key key;
        Object entry;
        key = null;
        // The alias is lower-cased before lookup, as on every path that reads or writes entries,
        // so lookups ignore case.
        entry = entries.get(alias.toLowerCase());
        // A missing alias or a certificate entry gives null rather than an exception; only the two
        // key-entry types go on to decryption.
        if(entry == null || (entry instanceof CertEntry) || (entry instanceof UnnamedCertEntry))
            return null;
        // The password passed here, not one stored with the entry, is what recover works with.
        KeyProtector protector = new KeyProtector(password);
        if(entry instanceof KeyEntry)
        {
            EncryptedPrivateKeyInfo keyInfo;
            byte encodedKey[] = ((KeyEntry)entry).protectedKey;
            try
            {
                // The stored bytes are re-parsed on every call. A parse failure is reported as
                // UnrecoverableKeyException carrying a table message, so the caller sees the same
                // exception type as for other recovery failures.
                keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
            }
            catch(IOException ioexception)
            {
                throw new UnrecoverableKeyException(strings[9]);
            }
            // The key from recover is returned as is; this method adds no further check.
            key = protector.recover(keyInfo);
        } else
        if(entry instanceof UnnamedKeyEntry)
        {
            EncryptedPrivateKeyInfo keyInfo;
            byte encodedKey[] = ((UnnamedKeyEntry)entry).protectedKey;
            try
            {
                keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
            }
            catch(IOException ioexception)
            {
                throw new UnrecoverableKeyException(strings[9]);
            }
            key = protector.recover(keyInfo);
        }
        return key;
    }

    /*
     * get the certificate chain associated with the given alias
     */
   
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias)
    {
        // Only key entries have a chain; certificate entries and unknown aliases leave chain null,
        // and null is returned.
        Certificate[] chain = null;
        Object entry = entries.get(alias.toLowerCase());
        if(entry != null)
        {
            if(entry instanceof KeyEntry)
            {
                // The chain is cloned so a caller rearranging the returned array cannot change the
                // stored one. The clone is shallow, so the certificate objects themselves are
                // shared.
                if(((KeyEntry)entry).chain != null)
                    chain = ((KeyEntry)entry).chain.clone();
            }
            else
            if((entry instanceof UnnamedKeyEntry) && ((UnnamedKeyEntry)entry).chain != null)
                chain = ((UnnamedKeyEntry)entry).chain.clone();
        }

        // Re-creation needs three things: certFactory was set up in engineLoad, certClass loaded,
        // and the first certificate is not an instance of certClass. Only then is every element
        // re-encoded and rebuilt through certFactory.
        if(chain != null && certFactory != null && chain[0] != null)
            if(certClass != null && !certClass.isInstance(chain[0]))
                for(int i = 0; i < chain.length; i++)
                {
                    // Null slots are left in place rather than removed.
                    if(chain[i] == null)
                        continue;
                    Certificate original = chain[i];                    
                    try
                    {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(chain[i].getEncoded());
                        chain[i] = certFactory.generateCertificate(byteArrayInputStream);                        
                    }
                    catch(Exception e)
                    {
                        // On any failure the slot keeps the stored object, so a failed re-creation
                        // never drops a certificate from the chain.
                        chain[i] = original;                                                
                    }
                }

        return chain;
    }

    /*
     * get the certificate associated with the given alias
     */
   
    public java.security.cert.Certificate engineGetCertificate(String alias)
    {
        // Certificate entries give their own certificate. Key entries give chain[0], the
        // certificate that buildChain or the caller paired with the key.
        Certificate cert = null;
        Object entry = entries.get(alias.toLowerCase());
        if(entry != null)
            if(entry instanceof CertEntry)
                cert = ((CertEntry)entry).cert;
            else
            if(entry instanceof UnnamedCertEntry)
                cert = ((UnnamedCertEntry)entry).cert;
            else
            if((entry instanceof KeyEntry) && ((KeyEntry)entry).chain != null)
                cert = ((KeyEntry)entry).chain[0];
            else
            if((entry instanceof UnnamedKeyEntry) && ((UnnamedKeyEntry)entry).chain != null)
                cert = ((UnnamedKeyEntry)entry).chain[0];
        // Here the test is the reverse of the chain getter: the certificate is rebuilt through
        // certFactory only when it is an instance of certClass, and the caller then receives a new
        // object rather than the stored one.
        if(cert != null && certFactory != null)
        {
            Certificate original = cert;
            if(certClass != null && certClass.isInstance(cert))
                try
                {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(cert.getEncoded());
                    cert = certFactory.generateCertificate(bytearrayinputstream);
                }
                catch(Exception exception)
                {
                    // Falls back to the stored certificate if encoding or parsing fails.
                    cert = original;
                }
        }
        return cert;
    }


    public java.util.Date engineGetCreationDate(String alias)
    {
        // The alias is ignored, so even an unknown alias gets this date rather than null.
        return creationDate;
    }

    /*
     * assign a private key to the specified alias
     */
   
    public void engineSetKeyEntry(String alias, Key key, char password[], java.security.cert.Certificate[] chain)
        throws KeyStoreException
    {
        // Locking entries puts this writer in sequence with load, store, delete and the other
        // setter, which all lock the same object.
        synchronized(entries)
        {
            try
            {
                KeyProtector protector = new KeyProtector(password);
                // Only PrivateKey instances are stored. Any other Key type returns normally and
                // adds no entry.
                if(key instanceof PrivateKey)
                {
                    // The new entry replaces whatever the alias held before, including a
                    // certificate entry.
                    KeyEntry keyEntry = new KeyEntry(this);
                    keyEntry.protectedKey = protector.protect((PrivateKey)key);
                    if(chain != null)
                        keyEntry.chain = chain.clone();
                    entries.put(alias.toLowerCase(), keyEntry);
                }
            }
            catch(Exception exception)
            {
                // Every failure, including one from protect, becomes KeyStoreException carrying
                // only the message; the original exception is not attached as the cause.
                throw new KeyStoreException(exception.getMessage());
            }
        }
    }

    /*
     * assign a key (private or public) to the specified alias
     */
   
    public void engineSetKeyEntry(String alias, byte encodedKey[], java.security.cert.Certificate[] chain)
        throws KeyStoreException
    {
        // Keys given in pre-encoded form are always rejected, with a message from the table.
        throw new KeyStoreException(strings[1]);
    }

    /*
     * assign a certificate to the specified alias
     */
   
    public void engineSetCertificateEntry(String alias, Certificate certificate)
        throws KeyStoreException
    {
        synchronized(entries)
        {
            Object entry = entries.get(alias.toLowerCase());
            // A certificate may not overwrite a key entry. An existing certificate entry, or no
            // entry at all, is replaced by a new named CertEntry.
            if(entry instanceof KeyEntry || entry instanceof UnnamedKeyEntry)
            {
                throw new KeyStoreException(strings[0]);
            } else
            {
                CertEntry certEntry = new CertEntry(this);
                certEntry.cert = certificate;
                entries.put(alias.toLowerCase(), certEntry);
                return;
            }
        }
    }

    /*
     * delete the entry with the specified alias
     */
   
    public void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
        synchronized(entries)
        {
            // Removing an alias that is not present does nothing and throws nothing.
            entries.remove(alias.toLowerCase());
        }
    }

    /*
     * list all alias
     */
   
    public Enumeration engineAliases()
    {
        // The aliases returned are the stored lower-cased keys. Unnamed entries show up under
        // their generated serial-and-DN names.
        return entries.keys();
    }

    /*
     * check if the keystore contains the alias
     */
   
    public boolean engineContainsAlias(String alias)
    {
        return entries.containsKey(alias.toLowerCase());
    }

    /*
     * get the number of entries in the keystore
     */
   
    public int engineSize()
    {
        return entries.size();
    }

    /*
     * Call to determine if the keystore contains the entry for the given
     * alias.
     */
   
    public boolean engineIsKeyEntry(String alias)
    {
        boolean isKeyEntry = false;
        Object entry = entries.get(alias.toLowerCase());
        // Named and unnamed key entries both count as key entries.
        if(entry != null && ((entry instanceof KeyEntry) || (entry instanceof UnnamedKeyEntry)))
            isKeyEntry = true;
        return isKeyEntry;
    }

    /*
     * Call to determine if the keystore contains a trusted certificate
     * for the given alias.
     */
   
    public boolean engineIsCertificateEntry(String alias)
    {
        boolean isCertEntry = false;
        Object entry = entries.get(alias.toLowerCase());
        // Named and unnamed certificate entries both count; a key entry's chain does not.
        if(entry != null && ((entry instanceof CertEntry) || (entry instanceof UnnamedCertEntry)))
            isCertEntry = true;
        return isCertEntry;
    }
    
    public String engineGetCertificateAlias(java.security.cert.Certificate certificate)
    {
        // The nested loops make a single linear scan. The inner loop skips entries that have no
        // certificate, the middle loop skips certificates that are not equal to the argument, and
        // the outer statement returns the first match. Hashtable order is unspecified, so when two
        // aliases hold equal certificates either one may be returned; the comparison uses the
        // stored object without re-creation.
        Enumeration enumeration = entries.keys();
        do
        {
            Certificate found;
            Object cert;
            String alias;
            do
            {
                do
                {
                    if(!enumeration.hasMoreElements())
                        return null;
                    alias = (String)enumeration.nextElement();
                    cert = null;
                    Object entry = entries.get(alias);
                    if(entry instanceof CertEntry)
                        cert = ((CertEntry)entry).cert;
                    else
                    if(entry instanceof UnnamedCertEntry)
                        cert = ((UnnamedCertEntry)entry).cert;
                    else
                    if((entry instanceof KeyEntry) && ((KeyEntry)entry).chain != null)
                        cert = ((KeyEntry)entry).chain[0];
                    else
                    if((entry instanceof UnnamedKeyEntry) && ((UnnamedKeyEntry)entry).chain != null)
                        cert = ((UnnamedKeyEntry)entry).chain[0];
                } while(cert == null);
                found = (Certificate)cert;
            } while(!found.equals(certificate));
            return alias;
        } while(true);
    }

    /**
     * Store keystore fropm the entries Hashtable
     * to the specified OutputStream and encrypts
     * it with the given password.
     */
    public void engineStore(OutputStream out, char passwd[])
        throws IOException, NoSuchAlgorithmException,
            CertificateException
    {
        synchronized (entries) {
            // A null password is rejected with IllegalArgumentException rather than one of the
            // declared exception types.
            if (passwd == null) {
                throw new IllegalArgumentException(strings[19]);
            }

            // IDs come from the clock in milliseconds, incremented per use. For example, starting
            // at 1000, a key with a two-certificate chain writes the key and chain[0] with "1000"
            // and chain[1] with "1001", and the next entry starts at "1003". A key thus shares its
            // ID only with its first certificate.
            long currCount = new java.util.Date().getTime();

            // build the PFX stuff for write the keystore
            try {
                PFX pfx = new PFX();

                // go through the keystore entries one by one
                Enumeration aliases = entries.keys();
                while (aliases.hasMoreElements()) {
                    String name = (String)aliases.nextElement();
                    Object entry = entries.get(name);
                    if (entry instanceof KeyEntry) {
                        String alias = name;
                        byte[] keyID = String.valueOf(currCount++).getBytes();
                        // The stored key is decrypted with passwd, the store password, not with
                        // any per-entry password. Any exception this throws is caught below and
                        // ends the whole store with IOException.
                        KeyProtector protector = new KeyProtector(passwd);
                        byte[] encodedKey = ((KeyEntry)entry).protectedKey;
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo
                            = new EncryptedPrivateKeyInfo(encodedKey);
                        PrivateKey pk = protector.recover(encryptedPrivateKeyInfo);

                        pfx.addPrivateKey(pk, alias, keyID);

                        // add the certificate chain
                        Certificate chain[] =
                                ((KeyEntry)entry).chain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], alias, keyID);
                                keyID = String.valueOf(currCount++).getBytes();
                            }
                        }
                    } else if (entry instanceof UnnamedKeyEntry) {
                        // Unnamed entries are passed to the PFX with a null alias, whereas named
                        // entries pass their lower-cased alias.
                        String alias = null;
                        byte[] keyID = String.valueOf(currCount++).getBytes();
                        KeyProtector protector = new KeyProtector(passwd);
                        byte[] encodedKey = ((UnnamedKeyEntry)entry).protectedKey;
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo
                            = new EncryptedPrivateKeyInfo(encodedKey);
                        PrivateKey pk = protector.recover(encryptedPrivateKeyInfo);

                        pfx.addPrivateKey(pk, alias, keyID);

                        // add the certificate chain
                        Certificate chain[] =
                                ((UnnamedKeyEntry)entry).chain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], alias, keyID);
                                keyID = String.valueOf(currCount++).getBytes();
                            }
                        }
                    } else if (entry instanceof CertEntry) {
                        String alias = name;
                        byte[] keyID = String.valueOf(currCount++).getBytes();
                        pfx.addCertificate(((CertEntry)entry).cert, alias, keyID);
                    } else if (entry instanceof UnnamedCertEntry) {
                        String alias = null;
                        byte[] keyID = String.valueOf(currCount++).getBytes();
                        pfx.addCertificate(((UnnamedCertEntry)entry).cert, alias, keyID);
                    }
                }
                // Protection and encoding run only after every entry has been added; the
                // protection algorithm name comes from the string table.
                pfx.protect(strings[17], passwd);
                pfx.encode(out);
            } catch (Exception e) {
                // Any failure, from key recovery to encoding, is reported as IOException with a
                // table prefix followed by the original message.
                throw new IOException(strings[18] + e.getMessage());
            }
        }
    }

    /**
     * Load the keystore from the given InputStream.
     * It'll try to recover privatekeys, certificate chains and trusted
     * certificates from it.
     */
    public void engineLoad(InputStream inputstream, char[] passwd)
            throws IOException, NoSuchAlgorithmException,
                CertificateException{

        //setup certFactory
        try {
            // The system property is compared with a table value as a string, not as a number.
            // certFactory is created only when the property sorts before that value; for example
            // "10" sorts before "9".
            String v = System.getProperty(strings[5]);
            String v0 = strings[3];
            int k = v.compareTo(v0);
            if (k < 0) {
                try {
                    certFactory = CertificateFactory.getInstance(strings[6], strings[2]);
                } catch (NoSuchProviderException e) {
                    certFactory = null;
                }
            }
        } catch (SecurityException se) {
            // If reading the property is refused, certFactory stays null, and both getters then
            // return stored certificates unchanged.
            certFactory = null;
        }

        // certFactory is set up before the null checks below, so even a call with a null stream,
        // which loads nothing, sets it.
        synchronized (entries) {

            // we need inputstream to load certificates *and* key
            if (inputstream == null) {
                // entries is never cleared here, so loading into a store that already holds
                // entries merges the two, and a PFX alias overwrites an equal existing alias.
                return;
            }

            // we need the password to verify the MAC
            if (passwd == null) {
                // Without a password the MAC cannot be checked, so nothing is read and no entries
                // are added.
                return;
            }

            // The whole stream is read into memory before the PFX is parsed.
            byte[] inputBytes = inputstream.readAllBytes();

            PFX pfx = new PFX(inputBytes);
            // The MAC is checked before any content is pulled out; a mismatch stops the load with
            // IOException.
            if (pfx.verifyMac(passwd) == false) {
                throw new IOException(strings[4]);
            }

            String[] friendlyNames = null;
            // Failure to read friendly names is treated as having none, so every item then goes
            // through the unnamed paths below.
            try {
                friendlyNames = pfx.getFriendlyNames(passwd);
            } catch (Exception pe) {
                friendlyNames = null;
            }
            PrivateKeyInfo key = null;
            PrivateKeyInfo[] keys = null;

            EncryptedPrivateKeyInfo[] sbKeys = null;

            Certificate[] sb = null;
            Certificate[] scArray = null;

            // alCerts, alKeys and alSbKeys collect what the friendly-name pass took; alUsedCerts
            // collects the leaf certificates matched to keys. The later passes compare against
            // these to find leftovers that still need an unnamed entry.
            java.util.Vector alCerts = new java.util.Vector();
            java.util.Vector alKeys = new java.util.Vector();
            java.util.Vector alSbKeys = new java.util.Vector();
            java.util.Vector alUsedCerts = new java.util.Vector();
            try {
                // scArray is the full certificate pool; every buildChain call searches it, not
                // just the certificates under one name.
                scArray = pfx.getCertificates(passwd);
                keys = pfx.getPrivateKeys(passwd);
                sbKeys = pfx.getShroudedKeys(passwd);
            } catch (Exception e) {
                throw new IOException(strings[7] + e.getMessage());
            }

            if (friendlyNames != null) {
                try {
                    for (int i = 0; i < friendlyNames.length; i++) {

                        PrivateKeyInfo[] namedKeys = pfx.getPrivateKeysByFriendlyName(passwd, friendlyNames[i]);
                        EncryptedPrivateKeyInfo[] namedSbKeys = pfx.getShroudedKeysByFriendlyName(passwd, friendlyNames[i]);
                        sb = pfx.getCertificatesByFriendlyName(passwd, friendlyNames[i]);

                        if (sb != null) {
                            for (int z = 0; z < sb.length; z++) {
                                alCerts.add(sb[z]);
                            }
                        }

                        if (namedKeys != null) {
                            for (int z = 0; z < namedKeys.length; z++) {
                                alKeys.add(namedKeys[z]);
                            }
                        }

                        if (namedSbKeys != null) {
                            for (int z = 0; z < namedSbKeys.length; z++) {
                                alSbKeys.add(namedSbKeys[z]);
                            }
                        }

                        // For each name, a plain key wins over a shrouded key, and either wins
                        // over certificates. Only the first key under a name is stored.
                        if (namedKeys != null && namedKeys.length != 0) {

                            // Only suport one Private key
                            sb = buildChain(toStandardKey(namedKeys[0]),
                                            scArray);

                            KeyEntry kPriTemp = new KeyEntry(this);
                            if (sb != null) {
                                kPriTemp.chain = sb.clone();
                                // The leaf is recorded so the certificate pass does not also add
                                // it as a standalone entry.
                                alUsedCerts.add(kPriTemp.chain[0]);
                            }
                            kPriTemp.protectedKey = (new KeyProtector(passwd)).protectInfo(namedKeys[0]);
                            // put replaces an earlier entry, so friendly names that differ only in
                            // case end up as one entry, and the last one processed wins.
                            entries.put(friendlyNames[i].toLowerCase(), kPriTemp);

                        } else if (namedSbKeys != null && namedSbKeys.length != 0) {

                            // For shroudedKeys, only hanle the first PrivateKey
                            key = new PrivateKeyInfo(
                                    namedSbKeys[0].decrypt(passwd));

                            PrivateKey k = toStandardKey(key);
                            // This fetches the certificate pool again rather than reusing scArray;
                            // it is the same set, passed to buildChain.
                            sb = buildChain(k,
                                            pfx.getCertificates(passwd));
                            KeyEntry kPriTemp = new KeyEntry(this);
                            if (sb != null) {
                                kPriTemp.chain = sb.clone();
                                alUsedCerts.add(kPriTemp.chain[0]);
                            }
                            // Here the converted key k is protected, whereas the plain-key branch
                            // protects the original PrivateKeyInfo.
                            kPriTemp.protectedKey = (new KeyProtector(passwd)).protect(k);

                            entries.put(friendlyNames[i].toLowerCase(), kPriTemp);
                        } else if (sb != null && sb.length != 0) {
                            CertEntry kTemp = new CertEntry(this);
                            // When a name has only certificates, the last one becomes the entry;
                            // the others under that name are still counted in alCerts.
                            kTemp.cert = sb[sb.length - 1];
                            entries.put(friendlyNames[i].toLowerCase(), kTemp);
                        }

                    }
                } catch (Exception e) {
                    throw new IOException(strings[7] + e.getMessage());
                }
            }
            // handle keys and certificates that have no friendly name

            if (keys != null && keys.length != 0) {
                // When the named pass took no plain keys, every plain key in the PFX is handled
                // here.
                if (alKeys.size() == 0) {
                    for (int i = 0; i < keys.length; i++) {
                        try {
                            // correct the private key we got from the
                            // pfx file
                            sb = buildChain(toStandardKey(keys[i]),
                                            scArray);

                            UnnamedKeyEntry kPriTemp = new UnnamedKeyEntry(this);
                            if (sb != null) {
                                // A key whose certificate cannot be found gets no entry and is
                                // dropped without an error.
                                kPriTemp.chain = sb.clone();
                                alUsedCerts.add(kPriTemp.chain[0]);
                                kPriTemp.protectedKey = (new KeyProtector(passwd)).protectInfo(keys[i]);
                                // The alias is the decimal serial number, then subject, then
                                // issuer. For serial 0x1234 with DN strings "CN=A" and "CN=B" this
                                // gives "4660CN=ACN=B", stored as "4660cn=acn=b".
                                String keyName = kPriTemp.chain[0].getSerialNumber().toString() +
                                kPriTemp.chain[0].getSubjectDN().toString() +
                                kPriTemp.chain[0].getIssuerDN().toString();

                                entries.put(keyName.toLowerCase(), kPriTemp);

                            }

                        } catch (Exception e) {
                            // One failing key stops the load, but entries already added during
                            // this call stay in the table.
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (alKeys.size() < keys.length) {

                    Vector missingKeys = new Vector();

                    for (int i = 0; i < keys.length; i++) {
                        missingKeys.add(keys[i]);
                    }

                    Enumeration enumeration = alKeys.elements();
                    while (enumeration.hasMoreElements()) {
                        PrivateKey keyTemp = (PrivateKey) enumeration.nextElement();
                        for (int i = 0; i < missingKeys.size(); i++) {
                            // Keys are matched by their encoded bytes, not by object identity.
                            if (bytesEqual(keyTemp.getEncoded(), ((PrivateKey) missingKeys.elementAt(i)).getEncoded())) {
                                missingKeys.remove(i);
                                // Setting i to the size ends the inner loop, so each named key
                                // removes at most one copy of itself.
                                i = missingKeys.size();
                            }
                        }
                    }

                    if (missingKeys.size() != 0) {
                        for (int i = 0; i < missingKeys.size(); i++) {
                            try {
                                // correct the private key we got from the
                                // pfx file
                                PrivateKey keyTemp =
                                        toStandardKey(( (PrivateKey) missingKeys.elementAt(i)));
                                sb = buildChain(keyTemp,
                                                scArray);
                                UnnamedKeyEntry kPriTemp = new UnnamedKeyEntry(this);
                                if (sb != null) {
                                    kPriTemp.chain = sb.clone();
                                    alUsedCerts.add(kPriTemp.chain[0]);
                                    kPriTemp.protectedKey = (new KeyProtector(passwd)).protect(keyTemp);
                                    String keyName = kPriTemp.chain[0].getSerialNumber().toString() +
                                    kPriTemp.chain[0].getSubjectDN().toString() +
                                    kPriTemp.chain[0].getIssuerDN().toString();

                                    entries.put(keyName.toLowerCase(), kPriTemp);

                                }

                            } catch (Exception e) {
                                throw new IOException(e.getMessage());
                            }
                        }
                    }
                }
            }


            if (sbKeys != null && sbKeys.length != 0) {
                // The shrouded keys follow the same all-or-leftover rule as the plain keys, but
                // each must be decrypted with the store password first.
                if (alSbKeys.size() == 0) {
                    for (int i = 0; i < sbKeys.length; i++) {
                        try {
                            // correct the private key we got from the
                            // pfx file
                            key = new PrivateKeyInfo(sbKeys[i].decrypt(passwd));
                            sb = buildChain(toStandardKey(key),
                                            scArray);

                            UnnamedKeyEntry kPriTemp = new UnnamedKeyEntry(this);
                            if (sb != null) {
                                kPriTemp.chain = sb.clone();
                                alUsedCerts.add(kPriTemp.chain[0]);
                                kPriTemp.protectedKey = (new KeyProtector(passwd)).protectInfo(key);
                                 String keyName = kPriTemp.chain[0].getSerialNumber().toString() +
                                kPriTemp.chain[0].getSubjectDN().toString() +
                                kPriTemp.chain[0].getIssuerDN().toString();

                                entries.put(keyName.toLowerCase(), kPriTemp);

                            }

                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (alSbKeys.size() < sbKeys.length) {

                    Vector missingSbKeys = new Vector();

                    for (int i = 0; i < sbKeys.length; i++) {
                        missingSbKeys.add(sbKeys[i]);
                    }

                    Enumeration enumeration = alSbKeys.elements();
                    while (enumeration.hasMoreElements()) {
                        EncryptedPrivateKeyInfo keyTemp = (EncryptedPrivateKeyInfo) enumeration.nextElement();
                        for (int i = 0; i < missingSbKeys.size(); i++) {
                            // Shrouded keys are matched by their encrypted encoding, so the same
                            // key under different encryption would not match.
                            if (bytesEqual(keyTemp.encode(), ((EncryptedPrivateKeyInfo) missingSbKeys.elementAt(i)).encode())) {
                                missingSbKeys.remove(i);
                                i = missingSbKeys.size();
                            }
                        }
                    }

                    if (missingSbKeys.size() != 0) {
                        for (int i = 0; i < missingSbKeys.size(); i++) {
                            try {
                                // correct the private key we got from the
                                // pfx file
                                PrivateKey keyTemp = toStandardKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo) missingSbKeys.elementAt(i)).
                                        decrypt(passwd)));
                                sb = buildChain(keyTemp, scArray);

                                UnnamedKeyEntry kPriTemp = new UnnamedKeyEntry(this);
                                if (sb != null) {
                                    kPriTemp.chain = sb.clone();
                                    alUsedCerts.add(kPriTemp.chain[0]);
                                    kPriTemp.protectedKey = (new KeyProtector(passwd)).protect(keyTemp);
                                    String keyName = kPriTemp.chain[0].getSerialNumber().toString() +
                                    kPriTemp.chain[0].getSubjectDN().toString() +
                                    kPriTemp.chain[0].getIssuerDN().toString();

                                    entries.put(keyName.toLowerCase(), kPriTemp);

                                }
                            } catch (Exception e) {
                                throw new IOException(e.getMessage());
                            }
                        }
                    }
                }
            }


            if (scArray != null && scArray.length != 0) {

                // When no certificate was taken by name and none was matched to a key, every
                // certificate in the pool becomes its own unnamed entry, chain certificates
                // included.
                if (alCerts.size() == 0 && alUsedCerts.size() == 0) {
                    for (int i = 0; i < scArray.length; i++) {
                        try {

                            UnnamedCertEntry kTemp = new UnnamedCertEntry(this);
                            kTemp.cert = scArray[i];
                            String keyName = kTemp.cert.getSerialNumber().toString()
                                     + kTemp.cert.getSubjectDN().toString()
                                     + kTemp.cert.getIssuerDN().toString();
                            entries.put(keyName.toLowerCase(), kTemp);

                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (alCerts.size() < scArray.length) {
                    Vector missingCerts = new Vector();

                    for (int i = 0; i < scArray.length; i++) {
                        missingCerts.add(scArray[i]);
                    }

                    Enumeration enumeration = alCerts.elements();
                    while (enumeration.hasMoreElements()) {
                        Certificate certTemp = (Certificate) enumeration.
                                               nextElement();
                        for (int i = 0; i < missingCerts.size(); i++) {

                            // A certificate counts as taken only if both its serial number and its
                            // full encoding match.
                            if (((X509Certificate) certTemp).
                                getSerialNumber().
                                compareTo( ( (
                                    X509Certificate) missingCerts.elementAt(i)).
                                                     getSerialNumber()) == 0 &&
                                bytesEqual(certTemp.getEncoded(),
                                           ( (X509Certificate) missingCerts.elementAt(i)).
                                           getEncoded())) {

                                missingCerts.remove(i);
                            }
                        }
                    }

                    // Only chain[0] of each key was recorded, so intermediate and root
                    // certificates of key chains stay in the leftover list and become standalone
                    // entries.
                    if (alUsedCerts.size() != 0) {
                        enumeration = alUsedCerts.elements();
                        while (enumeration.hasMoreElements()) {
                            Certificate certTemp = (Certificate) enumeration.
                                                   nextElement();

                            for (int i = 0; i < missingCerts.size(); i++) {

                                if (((X509Certificate) certTemp).
                                    getSerialNumber().
                                    compareTo( ( (
                                            X509Certificate) missingCerts.elementAt(i)).
                                                         getSerialNumber()) == 0 &&
                                    bytesEqual(certTemp.getEncoded(),
                                               ( (X509Certificate) missingCerts.elementAt(i)).
                                               getEncoded())) {

                                    missingCerts.remove(i);

                                }
                            }
                        }
                    }

                    if (missingCerts.size() != 0) {
                        for (int i = 0; i < missingCerts.size(); i++) {

                            UnnamedCertEntry kTemp = new UnnamedCertEntry(this);
                            kTemp.cert = (Certificate) missingCerts.elementAt(i);
                            // These leftover aliases use serial plus issuer without the subject;
                            // serial 4660 with issuer "CN=B" gives "4660cn=b".
                            String keyName = kTemp.cert.getSerialNumber().toString()
                                             + kTemp.cert.getIssuerDN().toString();
                            entries.put(keyName.toLowerCase(), kTemp);
                        }
                    }

                }

            }

        }
    }

     /**
     * Convert KeyStore private key
     *
     */
    private PrivateKey toStandardKey(PrivateKey privKey)
        throws Exception {
        // The key is rebuilt from its PKCS#8 encoding by a KeyFactory for its algorithm, from the
        // provider named in the table. buildChain signs with a Signature from the same provider
        // name.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec =
                                                  new PKCS8EncodedKeySpec(privKey.getEncoded());

        return KeyFactory.getInstance(privKey.getAlgorithm(), strings[8]).
            generatePrivate(pkcs8EncodedKeySpec);
    }

    private boolean bytesEqual(byte bs1[], byte bs2[]) {
        // Arrays of different lengths are unequal without further checks; a null argument throws
        // NullPointerException on the length read.
        if (bs1.length != bs2.length) {
            return false;
        }
        for (int i = 0; i < bs1.length; i++) {
            if (bs1[i] != bs2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finds the pool certificate whose public key verifies a signature made with the private key
     * over challengeData, then extends it toward a self-issued certificate by matching
     * distinguished names. It returns null when no certificate matches.
     */
    private Certificate[] buildChain(PrivateKey privateKey, Certificate certificates[])
            throws Exception {
        Signature signature = null;
        java.security.cert.Certificate chain[] = null;
        boolean found = false;
        String privAlgo = privateKey.getAlgorithm();
        Certificate keyCertificate = null;
        // The loop stops at the first certificate that verifies, so the pool order decides between
        // duplicates.
        for (int i = 0; !found && i < certificates.length; i++) {
            // The signature algorithm depends only on the key algorithm, through three
            // table-driven branches. For a key algorithm that matches none of them, signature
            // stays null, initSign throws inside the try, every certificate is skipped and null is
            // returned.
            if (privAlgo.equalsIgnoreCase(strings[15]) ||
                privAlgo.equalsIgnoreCase(strings[13])) {
                signature = Signature.getInstance(strings[14], strings[8]);
            } else if (privAlgo.equalsIgnoreCase(strings[11])) {
                signature = Signature.getInstance(strings[10], strings[8]);
            } else if (privAlgo.equalsIgnoreCase(strings[16])) {
                signature = Signature.getInstance(strings[12], strings[8]);
            }
            // Any exception for one certificate, such as a public key of another type, only means
            // no match, and the loop goes on.
            try {
                signature.initSign(privateKey);
                signature.update(PKCS12KeyStoreS.challengeData);
                byte sigdata[] = signature.sign();
                signature.initVerify(certificates[i].getPublicKey());
                signature.update(PKCS12KeyStoreS.challengeData);
                // The challenge is signed again for every candidate certificate, then verified
                // with that certificate's public key.
                found = signature.verify(sigdata);
                if (found) {
                    keyCertificate = certificates[i];
                }
            } catch (Exception e) {
            }
        }

        if (!found) {
            return null;
        } else {
            try {
                // A certificate that verifies with its own key is returned as a one-element chain,
                // with no issuer search.
                keyCertificate.verify(keyCertificate.getPublicKey());
                chain = new java.security.cert.Certificate[1];
                chain[0] = keyCertificate;
                return chain;
            } catch (Exception notSelfSigned) {
                found = false;
                int j = 0;

                java.util.Vector alCerts = new java.util.Vector();
                alCerts.addElement(keyCertificate);
                // Otherwise the chain is extended by finding a pool certificate whose subject
                // equals the current issuer.
                Principal princ = ((X509Certificate) keyCertificate).getIssuerDN();

                // follow issuers until a self-issued certificate is reached
                while (!found && j < certificates.length) {
                    Principal pcpTemp = ((X509Certificate) certificates[j]).
                                        getSubjectDN();
                    // contains stops a certificate from being added twice, which also ends loops
                    // between certificates that name each other as issuer.
                    if (pcpTemp.equals(princ) && !alCerts.contains(certificates[j])) {
                        alCerts.addElement(certificates[j]);
                        princ = ((X509Certificate) certificates[j]).getIssuerDN();
                        // A certificate whose subject equals its issuer ends the chain.
                        if (pcpTemp.equals(princ)) {
                            found = true;
                        }
                        j = -1;
                    }
                    j++;
                }

                chain = new java.security.cert.Certificate[alCerts.size()];
                for (int i = 0; i < chain.length; i++) {
                    chain[i] = (Certificate) alCerts.elementAt(i);
                }

                alCerts.removeAllElements();
            }
        }
        return chain;

    }
    /**
     * Turns the string into characters, masking the first one of a string shorter than two.
     */
    private static char[] xorToChars(String tmpStr){

        // Only a one-character string has its character masked; longer strings are returned as
        // their characters unchanged.
        char[] ca = tmpStr.toCharArray();
        if(ca.length<2)
        {
            ca[0]^=115;
        }
        return ca;
    }
    /**
     * Decodes the characters with a five-value XOR key and interns the result.
     */
    private static String decodeString(char[] ca){
        int z=ca.length;
        // mod is the same array as ca, so decoding happens in place and the caller's array is
        // changed.
        char[] mod = ca;
        for(z=0; z<ca.length; z++){
            // The XOR value cycles with period five by position; for example position 7 gives 7 %
            // 5 = 2 and uses 11.
            switch(z % 5){
                case 0: mod[z] = (char)(ca[z]^12);
                        break;
                case 1: mod[z] = (char)(ca[z]^94);
                        break;
                case 2: mod[z] = (char)(ca[z]^11);
                        break;
                case 3: mod[z] = (char)(ca[z]^44);
                        break;
                default: mod[z] = (char)(ca[z]^115);
                        break;
            }

        }
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(mod).intern();
    }
}
