/*
 * Builds, at construction, a complete serialized key-store image from a RACF key ring and then
 * serves that image as a read-only InputStream. The constructor calls loadEntries, which turns
 * each ring record into an HWKeyEntry or TrustedCertEntry through getEntry and then extends each
 * key entry's certificate chain using every certificate found on the ring. The entries are written
 * through a DataOutputStream over a DigestOutputStream, so a digest seeded from the password
 * covers the header and all records and is appended at the end. The read methods then walk the
 * finished byte array with a single cursor that never moves back.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A stand-in for the jceracfks keyring contents.  
 *
 * z/OS specifics.  Not for general consumption.
 */

public class RACFInputStream extends InputStream {

    /**
     * Entries returned by loadEntries, kept after the constructor has serialized them.
     */
    Vector entries = null;
    /**
     * Collects the serialized bytes; ba is copied from it once writing is complete.
     */
    ByteArrayOutputStream baos = null;
    /**
     * Every byte written here also passes through the digest stream, so md sees the same bytes
     * that end up in ba.
     */
    DataOutputStream dos = null;
    /**
     * The finished image that all read methods serve from; it is null only if ringName was null,
     * and in that case the constructor throws.
     */
    byte [] ba = null;
    /**
     * Index of the next byte of ba to return; reads only ever advance it.
     */
    int current=0;
    RACF racf = null;
    /**
     * Set before loadEntries runs, because getEntry parses every certificate with this factory.
     */
    CertificateFactory cf = null;

    /**
     * Written as the first int of the image.
     */
    private static final int JCERACFKS_MAGIC = 0xCECECACF;
    /**
     * Written as the second int, directly after the magic value.
     */
    private static final int VERSION_2 = 2; 

    /**
     * Construct a RACFInputStream using a userid, key ring name and password.
     * @param name userid 
     * @param ringName keyring name
     * @param password password protecting the keys and the digest; a default is used if null
     */
    public RACFInputStream(String name, String ringName, char[] password) throws IOException {

		// Every trace call in this class is guarded by a null check, so tracing is optional.
		if (debug != null)
	    {
	        Object[] objs = {name, ringName, password};
	        debug.entry(16384L, className, strings[60], objs);
	    }

		char[] keyPassword = null; 

		// A null password is replaced by a default, and a given password is cloned. keyPassword is
		// therefore never null below, so both later keyPassword != null branches are always taken.
		if (password ==null)
		    keyPassword = strings[14].toCharArray();
    	else
    	    keyPassword = password.clone();
    	
        MessageDigest md = null; 
		// The user id is upper-cased before the lookup; null is passed through unchanged.
		if (name != null) name = name.toUpperCase();
        
        // With a null ringName nothing is built, ba stays null, and the check after this block
        // throws.
        if (ringName != null) {
	        baos = new ByteArrayOutputStream();

		    if (keyPassword != null) {
		       try {
			       // The digest is seeded with the password before any data is written. The
			       // trailing digest therefore depends on both the password and every byte that
			       // follows.
			       md = createPasswordDigest(keyPassword);
			   } catch (Exception e) {

			   	   if (debug != null)
					debug.exception(16384L, className, strings[60], e);

			       throw new IOException(e.getMessage());
 			   }
		    }
	        
	        try {

				// This must come before loadEntries, because getEntry uses cf to decode each
				// certificate.
				cf = CertificateFactory.getInstance(strings[58], strings[24]);

	        } catch (Exception e) {
				if (debug != null)
				    debug.exception(16384L, className, strings[60], e);

	            throw new IOException(e.getMessage(), e); 
	        } 
 
	        // Wrapping the stream in DigestOutputStream makes md.update happen automatically for
	        // every int, UTF string and array written through dos.
	        if (keyPassword != null)
	            dos = new DataOutputStream(new DigestOutputStream(baos, md)); 
	        else
	            dos = new DataOutputStream(baos); 

            racf = new RACF(); 

			if (debug != null)
			    racf.setDebug(true);

            // Entries are loaded before anything is written, because their count is the third
            // header field.
            entries = loadEntries(name, ringName, keyPassword);                      

            // The header is 12 bytes. For example, a ring with two usable entries starts with the
            // ints 0xCECECACF, 2 and 2.
            dos.writeInt (JCERACFKS_MAGIC);
            dos.writeInt (VERSION_2);
            dos.writeInt (entries.size());

            try {
 
				for (int i = 0; i < entries.size(); i++) {
					
	                Object entry = entries.elementAt(i);
					
					// A key record is laid out as: int 1, UTF alias, UTF owner, long date in epoch
					// milliseconds, int token length and token bytes, int chain count, then for
					// each certificate its UTF type, int length and encoded bytes.
					if (entry instanceof HWKeyEntry) {
						HWKeyEntry keyEntry = (HWKeyEntry) entry;

						String alias = keyEntry.alias;
						String owner = keyEntry.certOwner;
						dos.writeInt(1);                        // entry-type = key
                        dos.writeUTF(alias);                    // alias
						dos.writeUTF(owner);                    // certificate owner
						dos.writeLong(keyEntry.date.getTime());

						dos.writeInt(keyEntry.encToken.length);  // token length
						dos.write(keyEntry.encToken);            // encrypted key token

                        // A null chain is written as count 0, so a reader sees no certificate
                        // records for that entry.
                        int clen = keyEntry.chain==null? 0 : keyEntry.chain.length;
                        dos.writeInt(clen);                             // chain length                       

						for (int i1 = 0; i1 < clen; i1++) {
                            byte[] cb = keyEntry.chain[i1].getEncoded(); 
						    String certType = keyEntry.chain[i1].getType();

						    dos.writeUTF(certType);                     // cert type
						    dos.writeInt(cb.length);                    // cert length
						    dos.write(cb);                              // certificate
                        }
					} else if (entry instanceof TrustedCertEntry) {
						// A trusted-certificate record is laid out as: int 2, UTF alias, UTF
						// owner, long date, UTF certificate type, int length and the encoded
						// bytes. It holds exactly one certificate and has no count field.
						TrustedCertEntry tce = (TrustedCertEntry) entry;
						String alias = tce.alias;
						String owner = tce.certOwner;
						dos.writeInt(2);                   

						dos.writeUTF(alias);               
						dos.writeUTF(owner);               
						dos.writeLong(tce.date.getTime());
						byte[] cb = tce.cert.getEncoded(); 
						String certType = tce.cert.getType();
						dos.writeUTF(certType);               

						dos.writeInt(cb.length);           
						dos.write(cb);                     
                    }
                }

				/* add in the digest */
                if (keyPassword != null) {
					// digest() finishes the hash first. Writing the result through dos then feeds
					// md again, but the value appended has already been taken.
					byte[] digest = md.digest();
					dos.write(digest);
			    }
				// Flushing before toByteArray makes sure every written byte has reached baos
				// before the snapshot is copied.
				dos.flush();
				ba = baos.toByteArray();

            } catch (Exception e) {
                // Any failure while serializing, including certificate encoding errors, is
                // rethrown as an IOException that keeps the cause.
                e.printStackTrace();
                if (debug != null)
                    debug.text(16384L, className, strings[60], strings[59] + e.toString() + strings[57]);
                throw new IOException(e.toString(), e);
            }
        }

        // ba can only be null here when ringName was null.
        if (ba == null) {
            if (debug != null)
                debug.text(16384L, className, strings[60], strings[56]);
            throw new IOException(strings[56]);

		}

		if (debug != null)
			debug.exit(16384L, className, strings[60]);

	}

    /**
     * Delegates to the three-argument read using the whole array.
     */
    public int read(byte ba[]) throws IOException {

		if (debug != null)
	    {
	        Object[] objs = {ba};
	        debug.entry(16384L, className, strings[0], objs);
	    }

		return read(ba, 0, ba.length);

	}

    public int read(byte b[], int off, int len) throws IOException {

		if (debug != null)
	    {
	        Object[] objs = {b, new Integer(off), new Integer(len)};
	        debug.entry(16384L, className, strings[0], objs);
	    }

		if (b.length < len) return -1; //return EOF

		// never copy past the end of the buffered data
		int avail = ba.length - current;
		// Length is clamped to what remains. Example: ba has 100 bytes, current is 90 and len is
		// 32, so avail is 10, 10 bytes are copied and current becomes 100; the next call sees
		// avail 0 and returns -1.
		if (len > avail) {
			if (avail <= 0) return -1;
			len = avail;
		}

		// The caller must make sure off + len fits in b, otherwise System.arraycopy throws an
		// IndexOutOfBoundsException.
		System.arraycopy(ba, current, b, off, len);
		current += len;

		if (debug != null)
			debug.exit(16384L, className, strings[0], len);

		return len;
		
	}

    public int read() throws IOException {

		if (debug != null)
			debug.entry(16384L, className, strings[0]);

		if (current >= ba.length) return -1;

        // Masking with 0xFF maps the signed byte into 0..255. A stored 0xFF therefore returns 255
        // rather than -1, which would mean end of stream.
        int i = (ba[current] & 0x00FF);		
		current++;

		if (debug != null)
			debug.exit(16384L, className, strings[0], i);

		return i;

	}

    /**
     * This is never negative, because both read paths stop current at ba.length.
     */
    public int available() {
		return ba.length - current;
	}

    /**
     * The stream is single-pass: mark does nothing and reset always throws.
     */
    public boolean markSupported() {
		return false;
	}

    /**
     * Only baos is closed. Reads use ba, so they keep working after close.
     */
    public void close() throws IOException {
		baos.close();
	}

    /**
     * This is a no-op, consistent with markSupported returning false.
     */
    public synchronized void mark(int i) {
		return;
	}

	/**
	 * This always fails, because current is never rewound.
	 */
	public synchronized void reset() throws IOException {

	    throw new IOException(strings[8]);

	}

   /*   
     * Reads RACF records.
     * @param name <code>String</code> e.g. userid
     * @param keyRing <code>String</code> user's RACF keyring
     * @param password <code>char[]</code> password protecting the keys
     * @return <code>Vector</code> of certificates and/or keys
     */
    private Vector loadEntries (String name, String keyRing, char[] password) throws IOException {

		// entries holds what getEntry produced, and result holds the same entries after chain
		// building, in the same order.
		Vector entries = new Vector();
        Vector result = new Vector();

		if (debug != null)
            debug.entry(16384L, className, strings[46], new Object[] {name, keyRing});

        // This is a fresh RACF instance, separate from the field created in the constructor.
        RACF racf = new RACF();
		int returnCode = 0;

		try {
			// Return codes above 8 skip the record scan entirely. The result is then empty and the
			// image header records zero entries.
			returnCode = racf.getRecords(name, strings[43], keyRing);

		} catch (Exception e) {

			if (debug != null)
				debug.exception(16384L, className, strings[46], e);

			throw new IOException(e.getMessage());
            
		}

        if (returnCode <= 8) { // 0,4,8 rc's ok for processing

			// Read the private keys and certs for the user
            Hashtable unsortedItems = racf.getRACFHashtable();

            // Hashtable key order is unspecified, so the order of entries in the image is
            // unspecified as well.
            Enumeration e = unsortedItems.keys(); 

            while (e.hasMoreElements()) {

				String key = (String) e.nextElement();    
				if (debug != null)
					debug.text(16384L, className, strings[46], strings[52] + key);

                // getEntry returns null for records without a certificate and for key types 2, 3
                // and 9. Its IOExceptions propagate and abort the whole load.
                Object obj = getEntry(unsortedItems, key, password);

                if (obj != null) {
					entries.addElement(obj);
                } else {
					if (debug != null)
						debug.text(16384L, className, strings[46], strings[36] + key + strings[42]);
				}
			}
        }

        try {

        // collect all the certs; trusted ones also become TrustAnchors
        List acerts = new ArrayList();
        HashSet trustAnchors = new HashSet();
        // First pass: build a pool of candidate certificates from the leaf of every key entry and
        // every trusted certificate. The chain builder later looks for issuers in this pool.
        Enumeration e2 = entries.elements();

            while (e2.hasMoreElements()) {
                    Object entry = e2.nextElement();
                    if (entry instanceof HWKeyEntry) {

						if (debug != null) {
							debug.text(16384L, className, strings[46], strings[44] + ((HWKeyEntry) entry).chain[0].getClass().getName());
					        debug.text(16384L, className, strings[46], strings[48] + ((HWKeyEntry) entry).alias);
                        }
                        // getEntry always creates key entries with a one-element chain, so
                        // chain[0] is the leaf certificate.
                        acerts.add(((HWKeyEntry) entry).chain[0]);

                    } else if (entry instanceof TrustedCertEntry) {

						if (debug != null) {
							debug.text(16384L, className, strings[46], strings[44] + ((TrustedCertEntry) entry).cert.getClass().getName());
 	                        debug.text(16384L, className, strings[46], strings[48] + ((TrustedCertEntry) entry).alias);
 						}

                        // The anchor is built with no name constraints.
                        TrustAnchor trustAnchor = new TrustAnchor(((TrustedCertEntry) entry).cert, null);
                        trustAnchors.add(trustAnchor);

                        acerts.add(((TrustedCertEntry) entry).cert);

                    }
            }

			//process all the certs 
            Enumeration e3 = entries.elements();

            // Second pass: extend key-entry chains and copy entries into result, keeping the order
            // of entries.
            while (e3.hasMoreElements()) {
                Object entry = e3.nextElement();

                if (entry instanceof HWKeyEntry) { 

					if (debug != null)
						debug.text(16384L, className, strings[46], strings[49] + ((HWKeyEntry) entry).alias);

                    try {
						CertificateChainBuilder cb = new CertificateChainBuilder();
						// The chain is built starting from the leaf, searching the pool collected
						// in the first pass.
						cb.buildChain(((HWKeyEntry) entry).chain[0], acerts);

						if (cb != null) {
							if (entry instanceof HWKeyEntry) {
						        List certs2 = cb.getChain();
						        int index = 0;
						        ((HWKeyEntry) entry).chain = new X509Certificate[certs2.size()+1];
								Iterator i = certs2.iterator();
								while (i.hasNext())
									((HWKeyEntry) entry).chain[index++] = (X509Certificate) i.next();

							    // Append the final certificate of the chain
							    ((HWKeyEntry) entry).chain[index] = cb.getRootCertificate();

							}

							if (debug != null)
								debug.text(16384L, className, strings[46], strings[45] + ((HWKeyEntry) entry).alias);

							result.addElement(entry);
						} else {

							if (debug != null)
								debug.text(16384L, className, strings[46], strings[45] + ((HWKeyEntry) entry).alias);

							result.addElement(entry);
				    	}
												
				    } catch(CertificateException ce) {

						// If buildChain throws, the entry is still kept, with the
						// single-certificate chain that getEntry gave it.
						if (debug != null) {
							debug.exception(16384L, className, strings[46], ce);
							debug.text(16384L, className, strings[46], strings[47] + ce.getMessage());
						}

						if (debug != null)
							debug.text(16384L, className, strings[46], strings[45] + ((HWKeyEntry) entry).alias);

						result.addElement(entry);

                    }

                } else if (entry instanceof TrustedCertEntry) {

					if (debug != null)
						debug.text(16384L, className, strings[46], strings[50] + ((TrustedCertEntry) entry).alias);

					// Trusted-certificate entries pass through unchanged.
					result.addElement(entry);
					
                }
            }

            } catch (InvalidAlgorithmParameterException e) {

				// This failure is reported with a fixed message, and the original exception is not
				// attached as the cause.
				if (debug != null) {
					debug.exception(16384L, className, strings[46], e);
					debug.text(16384L, className, strings[46], strings[51]);
				}

	            throw new IOException(strings[51]);

            } catch (Exception e) {

				if (debug != null) {
					debug.exception(16384L, className, strings[46], e);
					debug.text(16384L, className, strings[46], e.getMessage());
				}

	            // Any other failure keeps only its message, so the exception type and cause are
	            // lost.
	            throw new IOException(e.getMessage());

            }

		if (debug != null) {

			debug.exit(16384L, className, strings[46], result);

		}

        return result;
    }	

	/**
	 * Renders bytes as a hex dump, with a text column after every 16 bytes and padding on the last
	 * short line.
	 */
	public String x2c(byte[] bytes) {

		StringBuffer output = new StringBuffer(bytes.length + 100);
		String pad = strings[6];

		output.append(strings[2] + bytes.length + strings[1] + strings[7]);

		//Try to be clever and print closer to "dump" format

		for(int i=0; i < bytes.length; i++) {
			// Masking keeps byte values in 0..255 so that toHexString gives at most two digits.
			int hexVal = new Byte(bytes[i]).intValue() & 0xFF;
			if (hexVal < 16) output.append("");
			output.append(Integer.toHexString(hexVal));

			//Every 16 place a binary line (actually 15, but the loop starts at 0)
			try {
				// After each 16th byte, the same 16 bytes are appended as text, decoded with the
				// charset named in strings[4].
				if (i % 16 == 15) {
					output.append(strings[5]
					+ new String(bytes, i-15, 16, strings[4])
					+ strings[7]);
				} else if (i+1==bytes.length) { //EOF
					// The pad shrinks by two characters per byte on the last line plus one per
					// group of four. Example: 20 bytes ends at i = 19, where i%16 is 3, so the pad
					// starts at offset 3*2 + 0 = 6 and the text covers bytes 16 to 19.
					output.append(pad.substring(i%16 * 2 + i%16/4));
					output.append(new String(bytes, i-i%16, i%16+1, strings[4]) + strings[7]);
				} else if (i % 4 == 3) { //Every fourth byte add an extra space
					// An extra space separates each group of four bytes within a line.
					output.append(" ");
				}
			} catch (Exception e) { if (debug != null) debug.exception(16384L, className, strings[3], e); }
		}

		return output.toString();

    }

	/**
     * Gets a PrivateKey or TrustedCert entry.
     * @param map a <code>Hashtable</code> containing the RACF objects
     * @param key the <code>String</code> to locate
     * @param password <code>char[]</code> used to protect the private key
     * @return <code>Object</code> a HWKeyEntry or TrustedCertEntry, or null
     */
	public Object getEntry (Hashtable map, String key, char[] password) throws IOException {

		// The caller must have constructed this object first, because certificates are decoded
		// with cf.
		if (debug != null)
			debug.entry(16384L, className, strings[37], map, key);

    	HWKeyEntry pentry = null;

		char[] keyPassword = null;
		// A null password gets the same default as in the constructor. The array is not cloned
		// here; it is only passed to KeyProtector.
		if (password ==null)
		    keyPassword = strings[14].toCharArray();
    	else
    	    keyPassword = password;
    	

    	// A key missing from the map yields null rather than an exception.
    	RACFObject rObj = (RACFObject) map.get(key);

    	if (rObj == null) {

			if (debug != null) {
				debug.text(16384L, className, strings[37], strings[20] + key);
				debug.exit(16384L, className, strings[27], null);
			}

			return null;

		} else if (rObj.getCert() != null) {

			X509Certificate cert;

			try {

				// The certificate is decoded before its usage is checked, so an unparsable
				// certificate throws for every usage.
				cert = (X509Certificate)  cf.generateCertificate(new ByteArrayInputStream(rObj.getCert()));

			} catch (Exception e) {

				if (debug != null) {
					debug.text(16384L, className, strings[37], strings[22] + e.toString() + strings[41]);
					debug.exception(16384L, className, strings[37], e);
				}

				throw new IOException(e.getMessage());

			}

			if (debug != null) {
				debug.text(16384L, className, strings[37], strings[36] + key + strings[12]);
				debug.text(16384L, className, strings[37], strings[36] + key + strings[26] + rObj.getUsage());
			}

			// Usage 2 gives a trusted-certificate entry and usage 8 gives a key entry; any other
			// usage throws.
			if (rObj.getUsage() == 2) {

				if (debug != null) {
					debug.text(16384L, className, strings[37], strings[36] + key + strings[13]);
				}

				TrustedCertEntry tce = new TrustedCertEntry();
				tce.alias = new String(key);
				tce.certOwner = rObj.getCertOwner();
				tce.date = new Date();
				tce.cert = cert;

    			if (debug != null)
					debug.exit(16384L, className, strings[10], tce);
                
				return tce;

			} else if (rObj.getUsage() == 8) {

				// an entry without private key data is rejected
				if (rObj.getKeyLength() == 0) {

					// A key record whose private key length is 0 is rejected with an IOException.
					if (debug != null)
						debug.text(16384L, className, strings[37], strings[38] + key + strings[39]);

					throw new IOException(strings[38] + key + strings[39]);
 				}

			        if (debug != null)
			            debug.text(16384L, className, strings[37], strings[36] + key + strings[16]);

				// For key types 2, 3 and 9, pentry stays null, so the method returns null and
				// loadEntries leaves the record out.
				if (rObj.getKeyType() == 2 || rObj.getKeyType() == 3 || rObj.getKeyType() == 9) {

						// these key types yield no entry
						if (debug != null) {
							debug.text(16384L, className, strings[37], strings[36] + key + strings[18] + rObj.getKeyType() + strings[32]);
							debug.text(16384L, className, strings[37], strings[9] + key);
						}

				} else if (rObj.getKeyType() == 1) {

						// Key type 1: the PKCS#8 bytes are decoded with the KeyFactory algorithm
						// named in strings[34], and the resulting key is protected with the
						// password.
						if (debug != null)
						    debug.text(16384L, className, strings[37], strings[36] + key + strings[15]);

						try {

							pentry = new HWKeyEntry();
		                    pentry.date = new Date();
							pentry.alias = new String(key);
							pentry.certOwner = rObj.getCertOwner();

							pentry.chain = new X509Certificate[1];
							pentry.chain[0] = cert;
							pentry.keyType = rObj.getKeyType();

		                    /* Create encrypted token from the PKCS8 representation
							 * of the key.
							 */
		                    KeyProtector protector = new KeyProtector(keyPassword);

		                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(rObj.getKey());
		                    PrivateKey k = KeyFactory.getInstance(strings[34], strings[24]).generatePrivate(spec);
		                    // encToken holds the protected form of the key. The constructor writes
		                    // it into the image as the token field.
		                    pentry.encToken = protector.protect(k);

					    } catch (Exception e) {

							if (debug != null) {
								debug.text(16384L, className, strings[37], strings[22] + e.toString() + strings[41]);
								debug.exception(16384L, className, strings[37], e);
							}

   				            throw new IOException(e.getMessage());
				        }

				} else if (rObj.getKeyType() == 7) {

						// Key type 7 follows the same steps as type 1, but uses the KeyFactory
						// algorithm named in strings[25].
						if (debug != null)
						    debug.text(16384L, className, strings[37], strings[36] + key + strings[11]);

					    try {

							pentry = new HWKeyEntry();
                            pentry.date = new Date();
							pentry.alias = new String(key);
							pentry.certOwner = rObj.getCertOwner();

							pentry.chain = new X509Certificate[1];
							pentry.chain[0] = cert;
							pentry.keyType = rObj.getKeyType();
		                    /* Create encrypted token from the PKCS8 representation
		           			 * of the key.
				             */
		                    KeyProtector protector = new KeyProtector(keyPassword);

		                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(rObj.getKey());
		                    PrivateKey k = KeyFactory.getInstance(strings[25], strings[24]).generatePrivate(spec);
		                    pentry.encToken = protector.protect(k);

						} catch (Exception e) {

							// Unlike the type 1 branch, this branch keeps the original exception
							// as the cause.
							IOException ioe = new IOException(e.getMessage(), e);

							if (debug != null) {
								debug.text(16384L, className, strings[37], strings[22] + e.toString() + strings[31]);
								debug.exception(16384L, className, strings[37], e);
								debug.exception(16384L, className, strings[37], ioe);
								debug.exit(16384L, className, strings[37]);
							}

							throw ioe;

						}

				} else if (rObj.getKeyType() == 4 || rObj.getKeyType() == 6) {

						// Key types 4 and 6 are rejected with an IOException.
						IOException ioe = new IOException(strings[38] + key + strings[30] + strings[28]);

						if (debug != null) {
							debug.exception(16384L, className, strings[37], ioe);
							debug.exit(16384L, className, strings[37]);
						}

						throw ioe;

				} else if (rObj.getKeyType() == 14 || rObj.getKeyType() == 11 || rObj.getKeyType() == 13) {

						// Key types 14, 11 and 13 are rejected with a separate message.
						IOException ioe = new IOException(strings[38] + key + strings[40] + strings[29]);

						if (debug != null) {
							debug.exception(16384L, className, strings[37], ioe);
							debug.exit(16384L, className, strings[37]);
						}

						throw ioe;

				} else {

						// Any other key type not listed above is rejected.
						if (debug != null) {
							debug.text(16384L, className, strings[37], strings[38] + key + strings[23]);
						}
						throw new IOException(strings[38] + key + strings[35]);

                }
			} else {

				if (debug != null)
					debug.text(16384L, className, strings[37], strings[17] + key + strings[19]);

				throw new IOException(strings[17] + key + strings[19]);

			}
		} else {

			// A record without a certificate is skipped by returning null.
			if (debug != null)
				debug.text(16384L, className, strings[37], strings[21] + key);

    			if (debug != null)
    				debug.exit(16384L, className, strings[33], null);

               return null;
		}

		if (debug != null)
			debug.exit(16384L, className, strings[37], pentry);

		return pentry;

    }

    /**
     * Returns a digest already updated with the password bytes and a fixed constant. The caller
     * keeps feeding it the image data.
     */
    private MessageDigest createPasswordDigest(char[] password) 
	    	throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md = null;

		try {

			// If the preferred provider is not present, the default provider lookup for the same
			// algorithm is used instead.
			md = MessageDigest.getInstance(strings[55], strings[24]);

		} catch (NoSuchProviderException e) {

			md = MessageDigest.getInstance(strings[55]);

		}
		/*
         * User password is stored in bytes rather than chars.
		 */
		byte []bpassword = new byte[password.length * 2];

		// Each char becomes two big-endian bytes. Example: 'A' (0x0041) becomes 0x00 then 0x41, so
		// a password of n chars gives 2n bytes.
		for (int i = 0, j = 0; i < password.length; i++) {

			bpassword[j++] = (byte) (password[i] >> 8);
			bpassword[j++] = (byte) password[i];

		}

		md.update(bpassword);

		//  Clear out the password 
		for (int i = 0; i < bpassword.length; i++) {
		    // The temporary byte copy is zeroed after use; the char array passed in is not
		    // changed.
		    bpassword[i] = 0;
		}

		// The constant is hashed after the password, so the order of updates is fixed.
		byte[] c = strings[54].getBytes(strings[53]);
		md.update(c);

		return (md);

	}

	/**
	 * A string shorter than two characters gets its first char XORed with 'M'; longer strings come
	 * back as their plain char arrays.
	 */
	private static char[] toMaskedChars(String s) {

		char[] chars = s.toCharArray();

		if (chars.length < 2)
			chars[0] ^= 'M';

		return chars;

	}

	private static String unmaskToString(char[] chars) {

		// Each char is XORed in place with one of five keys chosen by i % 5. Example: index 7
		// gives 7 % 5 = 2, so the key is 0x54. The argument array is changed by this call.
		for (int i = 0, i_length = chars.length; i < i_length; i++)
			chars[i] ^= (i % 5 == 0 ? 0x6A : (i % 5 == 1 ? 0x14 : (i % 5 == 2 ? 0x54
					: (i % 5 == 3 ? 0x7D : 0x4D))));

		// Interning makes equal results share a single String instance.
		return new String(chars).intern();

	}
	
	static {
		// The table has 61 slots, filled in order, and the rest of the class reads it only by
		// index.
		String[] temp = new String[61];
		int i = 0;
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		temp[i++] = unmaskToString(toMaskedChars(""));
		// Assigned exactly once, during class initialization.
		strings = temp;
	}
	private static final String[] strings;
	/**
	 * This is checked against null at every use, so all tracing is skipped when no instance is
	 * configured.
	 */
	private static Debug debug;

    private static String className;

	static {

		// className is used as the class tag in every trace call.
		debug = Debug.getInstance(unmaskToString(toMaskedChars("")));
		className = unmaskToString(toMaskedChars(""));

	}

}
