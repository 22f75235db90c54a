package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * This class implements the output stream for writing private keys and
 * certificate chains out to a RACF keyring. It buffers serialized
 * keystore entries and reformats them to match 
 * the RACF record format.
 */
public class RACFOutputStream extends OutputStream {

   /**
    * File format header information.
    */
   private static final int MAGIC_NUMBER = -825308465;
   private static final String FORMAT_TAG;
   private static final int FILE_VERSION = 1;
   ByteArrayOutputStream buffer = null;

   private static String encodingName = null;
   private static String debugSourceName = null;
   private static Debug debug = null;
   private static String debugClassName = null;

   private boolean open = false;
   private String ownerName = null;
   private String aliasName = null;
   private byte[] ownerBytes = null;
   private byte[] aliasBytes = null;
   private char[] password = null;

   // RACF Record version
   private static final int RECORD_VERSION = 1;
   // Maximum length of an alias is 237
   private static final int MAX_ALIAS_LENGTH = 237;
   // Maximum length of an owner name is 8
   private static final int MAX_OWNER_LENGTH = 8;

   /**
    * Externalized strings, decoded when the class is initialized.
    */
   private static final String[] strings;

   static {
      FORMAT_TAG = fromXorChars(toXorChars(""));
      strings = new String[] {
/* 0 */  fromXorChars(toXorChars("")),
/* 1 */  fromXorChars(toXorChars("")),
/* 2 */  fromXorChars(toXorChars("")),
/* 3 */  fromXorChars(toXorChars("")),
/* 4 */  fromXorChars(toXorChars("")),
/* 5 */  fromXorChars(toXorChars("")),
/* 6 */  fromXorChars(toXorChars("")),
/* 7 */  fromXorChars(toXorChars("")),
/* 8 */  fromXorChars(toXorChars("")),
/* 9 */  fromXorChars(toXorChars("")),
/* 10 */  fromXorChars(toXorChars("")),
/* 11 */  fromXorChars(toXorChars("")),
/* 12 */  fromXorChars(toXorChars("")),
/* 13 */  fromXorChars(toXorChars("")),
/* 14 */  fromXorChars(toXorChars("")),
/* 15 */  fromXorChars(toXorChars("")),
/* 16 */  fromXorChars(toXorChars("")),
/* 17 */  fromXorChars(toXorChars("")),
/* 18 */  fromXorChars(toXorChars("")),
/* 19 */  fromXorChars(toXorChars("")),
/* 20 */  fromXorChars(toXorChars("")),
/* 21 */  fromXorChars(toXorChars("")),
/* 22 */  fromXorChars(toXorChars("")),
/* 23 */  fromXorChars(toXorChars("")),
/* 24 */  fromXorChars(toXorChars("")),
/* 25 */  fromXorChars(toXorChars("")),
/* 26 */  fromXorChars(toXorChars("")),
/* 27 */  fromXorChars(toXorChars("")),
/* 28 */  fromXorChars(toXorChars("")),
/* 29 */  fromXorChars(toXorChars("")),
/* 30 */  fromXorChars(toXorChars("")),
/* 31 */  fromXorChars(toXorChars("")),
/* 32 */  fromXorChars(toXorChars("")),
/* 33 */  fromXorChars(toXorChars("")),
/* 34 */  fromXorChars(toXorChars("")),
/* 35 */  fromXorChars(toXorChars("")),
/* 36 */  fromXorChars(toXorChars("")),
/* 37 */  fromXorChars(toXorChars("")),
/* 38 */  fromXorChars(toXorChars("")),
/* 39 */  fromXorChars(toXorChars("")),
/* 40 */  fromXorChars(toXorChars("")),
/* 41 */  fromXorChars(toXorChars("")),
/* 42 */  fromXorChars(toXorChars("")),
/* 43 */  fromXorChars(toXorChars("")),
/* 44 */  fromXorChars(toXorChars("")),
/* 45 */  fromXorChars(toXorChars("")),
/* 46 */  fromXorChars(toXorChars(""))
      };

      encodingName = fromXorChars(toXorChars(""));
      debugSourceName = fromXorChars(toXorChars(""));
      debug = Debug.getInstance(fromXorChars(toXorChars("")));
      debugClassName = fromXorChars(toXorChars(""));
   }

   /**
    * This class constructor validates the alias and owner names
    * then saves the alias and owner names and password for later
    * use by the flush method. 
    *
    * @param  owner       Owner name of record.
    * @param  alias       Alias of entry name.
    * @param  password    Password for saving certs.
    *
    */
   public RACFOutputStream(String owner, String alias, char[] password) 
         throws IOException  {
      if (debug != null) { 
         Object[] parms = {owner, alias};
         debug.entry(16384L,
                 debugClassName, strings[27], parms);
      }
      if (alias == null) {
         IllegalArgumentException e = 
               new IllegalArgumentException(
               strings[23]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[27], e);
            debug.exit(16384L,
                   debugClassName, strings[27]);
         }
         throw e;
      }

      if (alias.length() < 1) {
         IllegalArgumentException e = 
            new IllegalArgumentException(
            strings[26]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[27], e);
            debug.exit(16384L,
                   debugClassName, strings[27]);
         }
         throw e;
      }

      if (alias.length() > MAX_ALIAS_LENGTH) {
         IllegalArgumentException e = 
            new IllegalArgumentException(
            strings[22]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[27], e);
            debug.exit(16384L,
                   debugClassName, strings[27]);
         }
         throw e;
      }

      aliasName = new String(alias);
      if (password == null) {
         this.password = strings[24].toCharArray();
      }
      else {
         this.password = password.clone();
      }
      if (owner == null) {
         ownerName = new String("");
      }
      else {
         ownerName = new String(owner.toUpperCase());
      }
      if (ownerName.length() > MAX_OWNER_LENGTH) {
         IllegalArgumentException e = 
            new IllegalArgumentException(
            strings[21]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[27], e);
            debug.exit(16384L,
                   debugClassName, strings[27]);
         }
         throw e;
      }

      /*
       * Determine the byte array equivalent using the
       * configured encoding.
       */
      try {
         ownerBytes = ownerName.getBytes(encodingName);
         aliasBytes = aliasName.getBytes(encodingName);
      }
      catch (UnsupportedEncodingException e) {
         IOException e2 = new IOException(strings[25] +
                             e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[27], e);
            debug.exception(16384L,
                   debugClassName, strings[27], e2);
            debug.exit(16384L,
                   debugClassName, strings[27]);
         }
         throw e2;
      }

      buffer = new ByteArrayOutputStream();
      open = true;
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[27]);
      }
   }

   /**
    * Write the specified byte to the 
    * encapsulated OutputStream.
    *
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void write(int b) throws IOException {
      if (debug != null) { 
         Object[] parms = {b};
         debug.entry(16384L,
                 debugClassName, strings[2], parms);
      }

      if (!open) {
         IOException e = new IOException(
               strings[3]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[2], e);
            debug.exit(16384L,
                   debugClassName, strings[2]);
         }
         throw e;
      }

      buffer.write(b);
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[2]);
      }
   }

   /**
    * Writes b.length bytes from the specified byte 
    * array to this output stream. 
    *
    * @param      b   the data.
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void write(byte b[]) throws IOException {

      if (debug != null) { 
         HexDumpEncoder dumper = new HexDumpEncoder();
         String debugOutput = null;
         if (null == b) {
            debugOutput = "";
         }
         else {
            debugOutput = dumper.encodeBuffer(b);
         }
         Object[] parms = {debugOutput};
         debug.entry(16384L,
                 debugClassName, strings[2], parms);
      }

      if (!open) {
         IOException e = new IOException(
               strings[3]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[2], e);
            debug.exit(16384L,
                   debugClassName, strings[2]);
         }
         throw e;
      }

      buffer.write(b);
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[2]);
      }
   }
   
   /**
    * Writes specified number of bytes from the 
    * specified byte array.
    * <br>
    * Save the data buffer until the flush method is called
    * for processing. 
    *
    * @param      b    the data.
    * @param      off  the start offset in the data.
    * @param      len  the number of bytes to write.
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void write(byte b[], int off, int len) throws IOException {
      if (debug != null) { 
         HexDumpEncoder dumper = new HexDumpEncoder();
         String debugOutput = null;
         if (null == b) {
            debugOutput = "";
         }
         else {
            debugOutput = dumper.encodeBuffer(b);
         }
         Object[] parms = {debugOutput, off, len};
         debug.entry(16384L,
                 debugClassName, strings[2], parms);
      }

      if (!open) {
         IOException e = new IOException(
               strings[3]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[2], e);
            debug.exit(16384L,
                   debugClassName, strings[2]);
         }
         throw e;
      }

      buffer.write(b, off, len);
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[2]);
      }
   }

   /**
    * Closes the output stream and releases any system resources 
    * associated with the stream.
    *
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void close() throws IOException {
      if (debug != null) {
         debug.entry(16384L,
                debugClassName, strings[20]);
      }

      if (open) {
         open = false;
         if (buffer != null) {
            buffer.close();
         }
      }

      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[20]);
      }
   }

   /**
    * Flushes this output stream.  The buffered data is deserialized:
    * a header is read and checked, each PrivateKeyEntry and
    * TrustedCertEntry object is read and converted into RACF records,
    * the digest at the end of the data is verified, and the records
    * are written to the RACF keyring.
    *
    * @exception  IOException  if an I/O error occurs.
    */
   @Override
   public void flush() throws IOException {
      if (debug != null) {
         debug.entry(16384L,
                debugClassName, strings[32]);
      }

      ObjectInputStream hisIn = null;
      if (!open) {
         IOException e = new IOException(
               strings[3]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[32], e);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         throw e;
      }

      if (buffer == null) {
         IOException e = new IOException(
               strings[35]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[32], e);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         throw e;
      }

      if (buffer.size() == 0) {
         if (debug != null) {
            debug.text(16384L,
                   debugClassName, strings[32], 
                   strings[33]);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         return; // nothing to do
      }

      ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());
      MessageDigest dg = null;

      try {
         dg = createDigest(password);
      }
      catch (NoSuchAlgorithmException e) {
         IOException e2 = new IOException(
            strings[38] + e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[32], e);
            debug.exception(16384L,
                   debugClassName, strings[32], e2);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         throw e2;
      }

      // create an object input stream
      try {
         hisIn = new ObjectInputStream(new DigestInputStream(is, dg));
      }
      catch (Exception e) {
         IOException e2 = new IOException(
            strings[34] + e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[32], e);
            debug.exception(16384L,
                   debugClassName, strings[32], e2);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         throw e2;
      }

      // first read the header (format tag, magic #, version and entry counts)
      String format = null;
      int fileMagic = 0;
      int fileVersion = 0;
      int privateKeyCnt = 0;
      int trustedCertCnt = 0;
      int totalCnt = 0;

      try {
         format = (String) hisIn.readObject();
         fileMagic = hisIn.readInt();
         fileVersion = hisIn.readInt();
         privateKeyCnt = hisIn.readInt();
         trustedCertCnt = hisIn.readInt();
      }
      catch (Exception e) {
         IOException e2 = new IOException(
            strings[40] + 
            e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[32], e);
            debug.exception(16384L,
                   debugClassName, strings[32], e2);
            debug.exit(16384L,
                   debugClassName, strings[32]);
         }
         throw e2;
      }

      // total number of entries to read
      totalCnt = privateKeyCnt + trustedCertCnt;

      if ((fileMagic != MAGIC_NUMBER ||
           fileVersion != FILE_VERSION ||
           !format.equals(FORMAT_TAG))) {
         IOException e = new IOException(
            strings[39]);
         if (debug != null) {
            debug.exception(16384L,
                    debugClassName, strings[32], e);
            debug.exit(16384L,
                    debugClassName, strings[32]);
         }
         throw e;
      }

      // Buffer to hold the RACF data
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream bdos = new DataOutputStream(out);

      // Certs that have already been written
      Vector secondaryCerts = new Vector();
      // Remaining chain certs to be written later
      Vector certOwners     = new Vector();
      // used to deserialize the file entries
      Object certOrKey = null; 

      for (int i = 0; i < (totalCnt); i++) {
         if (debug != null) {
            debug.text(16384L, 
                debugClassName,strings[32], 
                strings[37] + i + "");
         }
         try {
             certOrKey = hisIn.readObject();
         }
         catch (Exception e) {
             IOException e2 = new IOException(
                strings[36] + 
                e.getMessage());
             if (debug != null) {
                debug.exception(16384L,
                       debugClassName, strings[32], e);
                debug.exception(16384L,
                       debugClassName, strings[32], e2);
                debug.exit(16384L,
                       debugClassName, strings[32]);
             }
             throw e2;
         }
         // The first privateKeyCnt entries are written by owner and alias only
         if (i< privateKeyCnt) {
            writeEntry(certOrKey, bdos);
         }
         // The rest are written with their certificate data
         else {
            writeEntryWithChain(certOrKey, bdos, 
                   secondaryCerts, certOwners);
         }
      }

      // Verify the digest stored at the end of the data
      if (password != null && totalCnt != 0) {
         byte[] origDigest = dg.digest();
         byte[] readDigest = new byte[origDigest.length];
         hisIn.readFully(readDigest);
         /* compare the 2 digests */
         for (int i = 0; i < origDigest.length; i++) {
            if (origDigest[i] != readDigest[i]) {
               IOException e = new IOException(
                  strings[41]);
               if (debug != null) {
                  debug.exception(16384L,
                         debugClassName, strings[32], e);
                  debug.exit(16384L,
                         debugClassName, strings[32]);
               }
               throw e;
            }
         }
      }

      // Clear the buffered input
      buffer.reset();
 
      // Now write out any remaining chain certs into RACF records
      int secondaryCnt = writeChainCertificates(bdos, 
                                secondaryCerts, 
                                certOwners);

      // Write the records to the RACF keyring
      writeRacfRecords(out, privateKeyCnt, secondaryCnt + trustedCertCnt);

      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[32]);
      }

   }

   /**
    * Writes the owner and alias of a trusted cert or private key
    * entry as a record to the passed in buffer output stream.
    * 
    * @param    certOrKey
    *           The deserialized data object of a 
    *           trusted cert or private key entry.
    * @param    bdos 
    *           The DataOutputStream used to write the 
    *           data into a ByteArrayOutputStream
    *
    * @throws   IOException
    *           if there is an error writing the entry.
    */
   private void writeEntry(Object certOrKey, DataOutputStream bdos) 
               throws IOException {
      if (debug != null) { 
         Object[] parms = {certOrKey, bdos};
         debug.entry(16384L,
                 debugClassName, strings[1], parms);
      }

      String owner = null;
      String name = null;

      // check the entry type
      if (certOrKey instanceof TrustedCertEntryRACF) {
         TrustedCertEntryRACF rte =
            (TrustedCertEntryRACF) certOrKey;
         owner = rte.certOwner;
         name = rte.alias;
      }

      else if (certOrKey instanceof PrivateKeyEntryRACF){
         PrivateKeyEntryRACF pke =
            (PrivateKeyEntryRACF) certOrKey;
         owner = pke.certOwner;
         name = pke.alias;
      }
      else {
         IOException e = new IOException(
            strings[0]);
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[1], e);
            debug.exit(16384L,
                   debugClassName, strings[1]);
         }
         throw e;
      }
      writeRecord(bdos, 0, owner, name, null, null);
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[1]);
      }
   }

   /**
    * Writes a certificate or private key entry out to 
    * the given output stream.
    * <p>
    * For a trusted cert entry, the encoded cert is written.
    * <p>
    * For a PrivateKey entry, the key is unwrapped and written 
    * together with the first cert of its chain.  
    * <p>
    * The remaining certs of the chain are added to a list so that
    * writeChainCertificates can write them after all entries
    * have been written.
    *
    * @param     certOrKey
    *            The deserialized data object of a 
    *            trusted cert or private key entry.
    * @param     bdos 
    *            The DataOutputStream used to write the 
    *            data into a ByteArrayOutputStream
    * @param     secondaryCerts
    *            A List of the certs that have already been written
    * @param     certOwners
    *            A List of chain certs still to be written
    *
    * @throws    IOException
    *            if there is a failure writing the entry.
    */
   private void writeEntryWithChain(Object certOrKey, 
                                    DataOutputStream bdos, 
                                    Vector secondaryCerts, 
                                    Vector certOwners) 
                                    throws IOException {
      if (debug != null) { 
         Object[] parms = {certOrKey, bdos, secondaryCerts, certOwners};
         debug.entry(16384L,
                 debugClassName, strings[6], parms);
      }

      String name = null;
      byte[] encodedCert = null;
      int type = 2;
      byte[] key = null;
      Certificate cert = null;
      Certificate[] chain = null;
      int chainLen = 1;

      // If it is a trusted Cert Entry, get the cert from the entry
      if (certOrKey instanceof TrustedCertEntryRACF) {
         TrustedCertEntryRACF rte =
            (TrustedCertEntryRACF) certOrKey;
         name = rte.alias;
         cert = rte.cert;
      }

      // Get the key and the cert list for a PrivateKey entry
      else if (certOrKey instanceof PrivateKeyEntryRACF) {
         type = 8;
         PrivateKeyEntryRACF pke =
            (PrivateKeyEntryRACF) certOrKey;
         name = pke.alias;
         chainLen = pke.chain.length;
         cert = pke.chain[0];
         chain = pke.chain;
         key = unwrapPrivateKey( pke.protectedKey);
       }
       else {
          IOException e = new IOException(
             strings[0]);
          if (debug != null) {
             debug.exception(16384L,
                    debugClassName, strings[6], e);
             debug.exit(16384L,
                    debugClassName, strings[6]);
          }
          throw e;
      }

      // Encode the first cert; the rest of the chain is written later.
      try {
         encodedCert = cert.getEncoded();
       }
       catch (CertificateEncodingException e) {
          IOException e2 = new IOException(
             strings[7] + 
             e.getMessage());
          if (debug != null) {
             debug.exception(16384L,
                    debugClassName, strings[6], e);
             debug.exception(16384L,
                    debugClassName, strings[6], e2);
             debug.exit(16384L,
                    debugClassName, strings[6]);
          }
          throw e2;
       }

       // Add the first cert to the already written records
       secondaryCerts.add(cert);

       // all other certs get added to the list 
       // of certs to be written later
       for (int inx = 1; inx < chainLen; inx++) {
          certOwners.add(chain[inx]);
       }
       writeRecord(bdos, type, null, name, encodedCert, key);
       if (debug != null) {
          debug.exit(16384L,
                 debugClassName, strings[8]);
       }

   }

   /**
    * Unwraps a protected private key using the password
    * and returns its encoding.
    *
    * @param keyArray
    *        the wrapped Private key array.
    *
    * @return byte[]
    *         the encoded private key
    *
    * @exception throws an IOException if the unwrapping of the key failed.
    */
   private byte[] unwrapPrivateKey(byte[] keyArray) 
                  throws IOException {
      if (debug != null) { 
         debug.entry(16384L,
                 debugClassName, strings[28], keyArray);
      }

      Key key = null;

      // Use the entered password for the Key Protector
      KeyProtector protector = new KeyProtector(password);
      try {
         key = protector.recover(new EncryptedPrivateKeyInfo(keyArray));
      }
      catch (UnrecoverableKeyException e) {
         IOException e2 = new IOException(
            strings[29] + 
            e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[28], e);
            debug.exception(16384L,
                   debugClassName, strings[28], e2);
            debug.exit(16384L,
                   debugClassName, strings[28]);
         }
         throw e2;
      }
      catch (NoSuchAlgorithmException e) {
         IOException e2 = new IOException(
            strings[30] + 
            e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[28], e);
            debug.exception(16384L,
                   debugClassName, strings[28], e2);
            debug.exit(16384L,
                   debugClassName, strings[28]);
         }
         throw e2;
      }

      byte[] out = key.getEncoded();

      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[28]);
      }
      return out;
   }

   /**
    * Writes the remaining chain certificates out to the RACF
    * output stream.  Each cert of the certOwners list that has
    * not been written yet is encoded and written out to the
    * RACF output buffer.
    *
    * @param bdos        the data output stream used to write the buffer.
    * @param secondaryCerts list of certs that have already been written
    * @param certOwners  list of chain certs still to be written
    *
    * @return An integer specifying the number of secondary records processed
    *
    * @throws IOException if there is any problem writing the record.
    */
   private int writeChainCertificates(DataOutputStream bdos, 
                                      Vector secondaryCerts, 
                                      Vector certOwners) 
                                      throws IOException {
      if (debug != null) { 
         Object[] parms = {bdos, secondaryCerts, certOwners};
         debug.entry(16384L,
                 debugClassName, strings[31], parms);
      }

       byte[] encodedCert = null;
       int recCnt = 0;
       for ( int inx = 0; inx < certOwners.size(); inx++ ) {
          // Skip the cert if it has already been written
          if (!secondaryCerts.contains(certOwners.elementAt(inx))) {
             recCnt++;
             secondaryCerts.add(certOwners.elementAt(inx));
             IOException HE = null;

             // encode the cert
             try {
                encodedCert = ((Certificate)
                     (certOwners.elementAt(inx))).getEncoded();
             }
             catch (CertificateEncodingException e) {
                HE = new IOException(
                   strings[7] + 
                   e.getMessage());
                if (debug != null) {
                   debug.exception(16384L,
                          debugClassName, strings[31], e);
                   debug.exception(16384L,
                          debugClassName, strings[31], HE);
                   debug.exit(16384L,
                          debugClassName, strings[31]);
                }
                throw HE;
             }
             writeRecord(bdos, 2, null, null, encodedCert, null);
          }
       }
       if (debug != null) {
          debug.exit(16384L,
                 debugClassName, strings[31], recCnt);
       }
       return recCnt;
   }

   /**
    * Writes a record to stream in RACF record format.  
    *
    * @param           bdos
    *                   the DataOutputStream used to write the RACF record
    * @param           type
    *                   the RACF type of the record to write
    * @param           racfOwner
    *                   the RACF record owner
    * @param           alias
    *                   the alias of the certificate or private key
    * @param           certData
    *                   the certificate data to write for the record (could be null)
    * @param           keyData
    *                   the private key data to write for the record (could be null)
    *
    * @throws          IOException
    *                   if there is a failure to write the record
    */
   private void writeRecord(DataOutputStream bdos, 
                            int type, 
                            String racfOwner, 
                            String alias, 
                            byte[] certData, 
                            byte[] keyData)
                            throws IOException {
      if (debug != null) { 
         Object[] parms = {bdos, type, racfOwner, alias, certData};
         debug.entry(16384L,
                 debugClassName, strings[16], parms);
      }

      if (debug != null) { 
         int ownerLength = 0;
         int aliasLength = 0;
         int certLength = 0;
         int keyLength = 0;
         if (racfOwner != null) {
            ownerLength = racfOwner.length();
         }
         if (alias != null) {
            aliasLength = alias.length();
         }
         if (certData != null) {
            certLength = certData.length;
         }
         if (keyData != null) {
            keyLength = keyData.length;
         }
         debug.text(16384L,
                debugClassName,strings[16], 
                strings[10] + alias +
                strings[12] + type +
                strings[18] + racfOwner +
                strings[14] + ownerLength + 
                strings[17] + aliasLength + 
                strings[11] + certLength +
                strings[15] + keyLength + "");
      }


      int ownerLength = 0;
      int aliasLength = 0;
      int certLength = 0;
      int keyLength = 0;

      if (racfOwner != null) {
         ownerLength = racfOwner.length();
      }
      if (alias != null) {
         aliasLength = alias.length();
      }
      if (certData != null) {
         certLength = certData.length;
      }
      if (keyData != null) {
         keyLength = keyData.length;
      }

      // write the record type
      bdos.writeInt(type);
      // write the Owner Name length
      bdos.writeInt(ownerLength);
      // write the Alias name length
      bdos.writeInt(aliasLength);
      // write the cert data length
      bdos.writeInt(certLength);
      // write the private key length
      bdos.writeInt(keyLength);

      // convert and write the owner name
      if (ownerLength > 0) {
         try {
            bdos.write(racfOwner.getBytes(encodingName),
                       0,
                       racfOwner.length());
         }
         catch (UnsupportedEncodingException e) {
             IOException e2 = new IOException(
                strings[13] + 
                racfOwner + 
                strings[9] + 
                e.getMessage());
             if (debug != null) {
                debug.exception(16384L,
                       debugClassName, strings[16], e);
                debug.exception(16384L,
                       debugClassName, strings[16], e2);
                debug.exit(16384L,
                       debugClassName, strings[16]);
             }
             throw e2;
         }
      }

      // convert and write the alias name
      if (aliasLength > 0) {
         try {
            bdos.write(alias.getBytes(encodingName),
                       0,
                       alias.length());
         }
         catch (UnsupportedEncodingException e) {
             IOException e2 = new IOException(
                strings[19] + 
                alias + 
                strings[9] + 
                e.getMessage());
             if (debug != null) {
                debug.exception(16384L,
                       debugClassName, strings[16], e);
                debug.exception(16384L,
                       debugClassName, strings[16], e2);
                debug.exit(16384L,
                       debugClassName, strings[16]);
             }
             throw e2;
         }
      }

      // write the certificate data
      if (certLength > 0) {
         bdos.write(certData, 0, certData.length);
      }

      // write the keydata
      if (keyLength > 0) {
         bdos.write(keyData, 0, keyLength);
      }

      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[16]);
      }

   }

   /**
    * Writes out to the RACF keyring all records
    * from the passed in data.
    *
    * @param out      the buffer holding the RACF records
    * @param privCnt  the number of records written by owner and alias
    * @param secCnt   the number of remaining records
    *
    * @throws IOException if the output to the RACF keyring failed
    */
   private void writeRacfRecords(ByteArrayOutputStream out, int privCnt, int secCnt)
                                     throws IOException {

      if (debug != null) { 
         Object[] parms = {out, privCnt, secCnt};
         debug.entry(16384L,
                 debugClassName, strings[5], parms);
      }

      RACFResults retValue = new RACFResults();
      RACF racfObject = new RACF();
      if (debug != null) {
         racfObject.setDebug(true);
      }
      int reasonCode = 0;

      try {
         racfObject.putRecords(retValue,
                                    ownerBytes, 
                                    aliasBytes,
                                    privCnt,
                                    secCnt,
                                    out.toByteArray());
      }
      catch (Exception e) {
         IOException e2 = new IOException(
                strings[4] + 
                e.getMessage());
         if (debug != null) {
            debug.exception(16384L,
                   debugClassName, strings[5], e);
            debug.exception(16384L,
                   debugClassName, strings[5], e2);
            debug.exit(16384L,
                   debugClassName, strings[5]);
         }

         throw e2;
      }

      retValue.checkResults();
      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[5]);
      }
   }

   /**
    * Creates a digest and updates it with the password characters,
    * each as two bytes with the high byte first, followed by the
    * bytes of a further externalized string.
    */            
   private MessageDigest createDigest(char[] passwd)
                         throws NoSuchAlgorithmException,
                         UnsupportedEncodingException {
      if (debug != null) { 
         debug.entry(16384L,
                 debugClassName, strings[45]);
      }

      MessageDigest dg = null;

      try {
         dg = MessageDigest.getInstance(strings[44], strings[42]);
      } catch (NoSuchProviderException e) {
         dg = MessageDigest.getInstance(strings[44]);
      }

      // convert to bytes
      byte[] passwdBytes = new byte[passwd.length*2];
      int j=0;
      for (int i=0; i<passwd.length; i++) {
         passwdBytes[j++] = (byte)(passwd[i]>>8);  // high byte first
         passwdBytes[j++] = (byte)(passwd[i]);
      }

      dg.update(passwdBytes);

      // clear out the password bytes
      for (int i=0; i<passwdBytes.length; i++)
         passwdBytes[i] = (byte)0;

      dg.update(strings[43].getBytes(strings[46])); 

      if (debug != null) {
         debug.exit(16384L,
                debugClassName, strings[45], dg);
      }

      return dg;
   }

   /**
    * Simple codec.
    */
   private static char[] toXorChars(String s) {
      char[] c = s.toCharArray();
      if (c.length < 2) {
         c[0] ^= 0x09;
      }
      return c;
   }

   /**
    * Simple codec.
    */
   private static String fromXorChars(char[] c) {
      for (int idx = 0, len = c.length; len > idx; idx++) {
         int xor = 0;
         int thisMod = idx % 5;
         switch (thisMod) {
            case 0: xor = 0x36; break;
            case 1: xor = 0x01; break;
            case 2: xor = 0x3C; break;
            case 3: xor = 0x60; break;
            default: xor = 0x09; break;
         }
         c[idx] ^= xor;
      }
      return (new String(c)).intern();
   }
}
