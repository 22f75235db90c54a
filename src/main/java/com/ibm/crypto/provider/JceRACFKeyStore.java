/*
 * Implements a KeyStoreSpi that keeps private-key entries and trusted-certificate entries in an
 * in-memory Hashtable keyed by alias, and every alias lookup falls back to a case-insensitive
 * match. The setters validate the alias and check the new entry against any entry already stored
 * under that alias, including certificate validity. Private keys are wrapped by KeyProtector
 * before they are stored, and a replaced or deleted entry that carries a certOwner is moved into
 * previousEntries. engineStore writes both tables through a password-seeded digest stream and
 * appends the digest, while engineLoad reads a magic number, a version and typed entries, then
 * checks the trailing digest when a password is supplied. Mutating methods and load/store lock on
 * entries, and debugLog tracing surrounds each method.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

public final class JceRACFKeyStore extends KeyStoreSpi {
	/**
	 * Compared with the first int read by engineLoad and written after keystoreName by
	 * engineStore; a mismatch makes loading fail with an IOException.
	 */
	private static final int STORE_MAGIC = -825308465;

	private static final int VERSION_1 = 1;

	private static final int VERSION_2 = 2;

	/**
	 * Written as the first serialized object of every engineStore output.
	 */
	private static final String keystoreName;

	/**
	 * Every trace call in this class is guarded by a null check, so when this is null no tracing
	 * happens at all.
	 */
	private static Debug debugLog;

	private static String className;

	/**
	 * Live entries, mapping each alias as first stored to either a PrivateKeyEntryRACF or a
	 * TrustedCertEntryRACF; no other value type is ever put here.
	 */
	private Hashtable<String, Object> entries = new Hashtable<>();

	/**
	 * Holds entries that were overwritten or deleted while they had a non-null certOwner;
	 * engineStore writes these ahead of the live entries, and nothing here is counted by
	 * engineSize.
	 */
	private Hashtable<String, Object> previousEntries = new Hashtable<>();

	/**
	 * Message and method-name texts used by position, for example strings[0] for the null-alias
	 * error and strings[28] for the default password.
	 */
	private static final String[] strings;

	static {
		// Encoded string table, decoded once at class initialization
		keystoreName = decodeString(stringToChars(""));
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		// The table is sized to 70, and the highest index the methods use is strings[69].
		String[] decoded = new String[70];
		for (int i = 0; i < decoded.length; i++)
			decoded[i] = decodeString(stringToChars(encoded[i]));
		strings = decoded;
		// If this lookup yields null, the guards on debugLog switch all tracing off.
		debugLog = Debug.getInstance(decodeString(stringToChars("")));
		className = decodeString(stringToChars(""));
	}

	/**
	 * Looks up the alias case-insensitively and returns null when nothing matches or when the
	 * match is a trusted-certificate entry; for a key entry it parses the stored bytes as an
	 * EncryptedPrivateKeyInfo and has a KeyProtector built from the password recover the key.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (debugLog != null) {
			Object args[] = { alias, password };
			debugLog.entry(16384L, className, strings[43], args);
		}
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[43], e);
				debugLog.exit(16384L, className, strings[43]);
			}
			throw e;
		}
		Key key = null;
		char[] pass;
		// A null password is replaced by the same default characters that engineSetKeyEntry and
		// engineStore use, so a key stored without a password can be read back without one.
		if (password == null)
			pass = strings[28].toCharArray();
		else
			pass = password;
		Object entry = lookupEntry(alias);
		if (entry != null && !(entry instanceof TrustedCertEntryRACF)) {
			KeyProtector protector = new KeyProtector(pass);
			if (entry instanceof PrivateKeyEntryRACF) {
				byte[] encoded = ((PrivateKeyEntryRACF) entry).protectedKey;
				EncryptedPrivateKeyInfo encryptedKeyInfo = null;
				try {
					// A malformed encoding becomes an UnrecoverableKeyException, and the
					// underlying IOException is not attached as its cause.
					encryptedKeyInfo = new EncryptedPrivateKeyInfo(encoded);
				} catch (IOException e) {
					throw new UnrecoverableKeyException(strings[42]);
				}
				key = protector.recover(encryptedKeyInfo);
			}
			if (debugLog != null)
				debugLog.exit(16384L, className, strings[43], key);
			return key;
		}
		return null;
	}

	/**
	 * Returns a copy of the stored chain array for a key entry, and null for a certificate entry,
	 * an unknown alias or a missing chain; callers can rearrange the copy, but the Certificate
	 * objects in it are shared with the store.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[60], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[60], e);
				debugLog.exit(16384L, className, strings[60]);
			}
			throw e;
		}
		Certificate chain[] = null;
		Object entry = lookupEntry(alias);
		if (entry != null && entry instanceof PrivateKeyEntryRACF
				&& ((PrivateKeyEntryRACF) entry).chain != null)
			chain = ((PrivateKeyEntryRACF) entry).chain.clone();
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[60], chain);
		return chain;
	}

	/**
	 * For a key entry the result is the first certificate of its chain (the leaf), and for a
	 * trusted entry it is the stored certificate itself.
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[69], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[69], e);
				debugLog.exit(16384L, className, strings[69]);
			}
			throw e;
		}
		Certificate cert = null;
		Object entry = lookupEntry(alias);
		if (entry != null)
			if (entry instanceof TrustedCertEntryRACF)
				cert = ((TrustedCertEntryRACF) entry).cert;
			else if (entry instanceof PrivateKeyEntryRACF
					&& ((PrivateKeyEntryRACF) entry).chain != null)
				cert = ((PrivateKeyEntryRACF) entry).chain[0];
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[69], cert);
		return cert;
	}

	/**
	 * Returns a fresh Date copy, so a caller that mutates the result cannot change the stored
	 * creation time.
	 */
	@Override
	public Date engineGetCreationDate(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[67], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[67], e);
				debugLog.exit(16384L, className, strings[67]);
			}
			throw e;
		}
		Date date = null;
		Object entry = lookupEntry(alias);
		if (entry != null)
			if (entry instanceof TrustedCertEntryRACF)
				date = new Date(((TrustedCertEntryRACF) entry).date.getTime());
			else if (entry instanceof PrivateKeyEntryRACF)
				date = new Date(((PrivateKeyEntryRACF) entry).date.getTime());
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[67], date);
		return date;
	}

	/**
	 * When the alias already exists, the private key and leaf certificate are pulled out of the
	 * new entry and checked against the stored entry. Any other entry type, such as a secret-key
	 * entry, leaves both values null, so checkEntryConsistency rejects it for lacking a leaf
	 * certificate.
	 */
	@Override
	public void engineSetEntry(String alias, java.security.KeyStore.Entry entry,
			java.security.KeyStore.ProtectionParameter protParam)
			throws KeyStoreException {
		if (debugLog != null) {
			Object args[] = { alias, entry, protParam };
			debugLog.entry(16384L, className, strings[64], args);
		}
		checkAlias(alias);
		if (engineContainsAlias(alias)) {
			PrivateKey privateKey = null;
			Certificate cert = null;
			if (entry instanceof KeyStore.TrustedCertificateEntry)
				cert = ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
			else if (entry instanceof KeyStore.PrivateKeyEntry) {
				privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
				cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			}
			checkEntryConsistency(alias, privateKey, cert, strings[63]);
		}
		// The base KeyStoreSpi implementation dispatches by entry type to engineSetKeyEntry or
		// engineSetCertificateEntry, and those methods repeat their own validation.
		super.engineSetEntry(alias, entry, protParam);
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[64]);
	}

	/**
	 * Argument checks run in a fixed order: secret key, alias, null chain, empty chain, then null
	 * key. Only the RSA, RSA-CRT and EC private key classes of this package are accepted; DSA keys
	 * and every other type are rejected with their own messages.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate chain[]) throws KeyStoreException {
		if (debugLog != null) {
			Object args[] = { alias, key, password, chain };
			debugLog.entry(16384L, className, strings[32], args);
		}
		if (key instanceof SecretKey) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[33]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[32], e);
				debugLog.exit(16384L, className, strings[32]);
			}
			throw e;
		}
		checkAlias(alias);
		if (chain == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[36]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[32], e);
				debugLog.exit(16384L, className, strings[32]);
			}
			throw e;
		}
		if (chain.length == 0) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[29]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[32], e);
				debugLog.exit(16384L, className, strings[32]);
			}
			throw e;
		}
		if (key == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[35]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[32], e);
				debugLog.exit(16384L, className, strings[32]);
			}
			throw e;
		}
		// A null password falls back to the default characters, keeping this method consistent
		// with engineGetKey and engineStore.
		char[] pass;
		if (password == null)
			pass = strings[28].toCharArray();
		else
			pass = password;
		// Before any entry is replaced, the new key and chain[0] are checked against the existing
		// entry: the old entry must be a key entry, and both the new leaf and the stored
		// certificate must be currently valid.
		if (engineContainsAlias(alias))
			checkEntryConsistency(alias, (PrivateKey) key, chain[0],
					strings[31]);
		PrivateKeyEntryRACF privateKeyEntry = null;
		// The new entry is built and swapped in under the entries lock, so readers never see a
		// half-replaced alias.
		synchronized (entries) {
			if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey
					|| key instanceof ECPrivateKey)
				privateKeyEntry = createPrivateKeyEntry(alias, key, pass,
						chain);
			else if (key instanceof DSAPrivateKey) {
				KeyStoreException e = new KeyStoreException(strings[30]);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[32], e);
					debugLog.exit(16384L, className, strings[32]);
				}
				throw e;
			} else {
				KeyStoreException e = new KeyStoreException(strings[34]);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[32], e);
					debugLog.exit(16384L, className, strings[32]);
				}
				throw e;
			}
			if (privateKeyEntry != null) {
				Object oldEntry = lookupEntry(alias);
				if (oldEntry != null) {
					String oldCertOwner = null;
					if (oldEntry instanceof TrustedCertEntryRACF)
						oldCertOwner = ((TrustedCertEntryRACF) oldEntry).certOwner;
					else if (oldEntry instanceof PrivateKeyEntryRACF)
						oldCertOwner = ((PrivateKeyEntryRACF) oldEntry).certOwner;
					// Only entries with a non-null certOwner are kept. Entries created in this
					// class start with certOwner null, while engineLoad always sets it, so only
					// loaded entries end up in previousEntries.
					if (oldCertOwner != null)
						previousEntries.put(alias, oldEntry);
				}
				entries.put(alias, privateKeyEntry);
			}
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[32]);
	}

	/**
	 * Builds a key entry stamped with the current time and holding the KeyProtector-wrapped key.
	 * Any failure while protecting the key is rethrown as a KeyStoreException that keeps the
	 * original exception as its cause.
	 */
	private PrivateKeyEntryRACF createPrivateKeyEntry(String alias, Key key,
			char[] password, Certificate chain[]) throws KeyStoreException {
		if (debugLog != null) {
			Object args[] = { alias, key, password, chain };
			debugLog.entry(16384L, className, strings[26], args);
		}
		KeyProtector protector = new KeyProtector(password);
		PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
		entry.alias = new String(alias);
		entry.certOwner = null;
		entry.date = new Date();
		try {
			entry.protectedKey = protector.protect((PrivateKey) key);
		} catch (Exception e) {
			KeyStoreException ke = new KeyStoreException(strings[27], e);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[26], e);
				debugLog.exception(16384L, className, strings[26], ke);
				debugLog.exit(16384L, className, strings[26]);
			}
			throw ke;
		}
		// The chain array is copied, so later changes to the caller's array do not alter the
		// stored entry.
		entry.chain = chain.clone();
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[26], entry);
		return entry;
	}

	/**
	 * Rejects a null alias, an empty one, and one longer than 32 characters. For example, a
	 * 33-character alias fails with strings[18], while a 32-character alias passes.
	 */
	private void checkAlias(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[17], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[17], e);
				debugLog.exit(16384L, className, strings[17]);
			}
			throw e;
		}
		if (alias.length() < 1) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[16]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[17], e);
				debugLog.exit(16384L, className, strings[17]);
			}
			throw e;
		}
		if (alias.length() > 32) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[18]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[17], e);
				debugLog.exit(16384L, className, strings[17]);
			}
			throw e;
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[17]);
	}

	/**
	 * Entries in pre-protected byte form are never accepted; this overload always throws a
	 * KeyStoreException.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte indata[],
			Certificate chain[]) throws KeyStoreException {
		if (debugLog != null) {
			Object args[] = { alias, indata, chain };
			debugLog.entry(16384L, className, strings[32], args);
		}
		KeyStoreException e = new KeyStoreException(strings[62]);
		if (debugLog != null) {
			debugLog.exception(16384L, className, strings[32], e);
			debugLog.exit(16384L, className, strings[32]);
		}
		throw e;
	}

	/**
	 * Stores a trusted certificate with the current time and a null certOwner. It refuses to
	 * overwrite a key entry, and an existing entry with a certOwner is kept in previousEntries.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[6], alias, cert);
		TrustedCertEntryRACF certEntry = null;
		synchronized (entries) {
			// The alias check, the consistency check and the replacement all run under one lock,
			// so another thread cannot change the alias between the check and the put.
			checkAlias(alias);
			if (engineContainsAlias(alias))
				checkEntryConsistency(alias, null, cert, strings[4]);
			if (cert == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						strings[2]);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[3], e);
					debugLog.exit(16384L, className, strings[3]);
				}
				throw e;
			}
			Object oldEntry = lookupEntry(alias);
			if (oldEntry != null && !(oldEntry instanceof TrustedCertEntryRACF)) {
				KeyStoreException e = new KeyStoreException(strings[5]);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[3], e);
					debugLog.exit(16384L, className, strings[3]);
				}
				throw e;
			}
			certEntry = new TrustedCertEntryRACF();
			certEntry.alias = new String(alias);
			certEntry.certOwner = null;
			certEntry.date = new Date();
			certEntry.cert = cert;
			// The cast holds because the branch above already threw for any non-null old entry
			// that is not a certificate entry.
			if (oldEntry != null && ((TrustedCertEntryRACF) oldEntry).certOwner != null)
				previousEntries.put(alias, oldEntry);
			entries.put(alias, certEntry);
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[3]);
	}

	/**
	 * Enforces the replacement rules for an existing alias. A key entry may only be replaced with
	 * a private key, and a certificate entry only without one. The new leaf certificate must be a
	 * non-null X509Certificate that is valid now, and the certificate already stored under the
	 * alias must also be valid now. An expired certificate raises a KeyStoreException, while any
	 * other validity failure, such as a not-yet-valid date, is wrapped in a RuntimeException.
	 */
	private void checkEntryConsistency(String alias, PrivateKey privateKey,
			Certificate leafCert, String entrySetMethod)
			throws KeyStoreException {
		if (debugLog != null) {
			debugLog.entry(16384L, className, strings[51], entrySetMethod);
			new HexDumpEncoder();
		}
		KeyStoreException ke = null;
		// An existing key entry with no new private key fails; engineSetCertificateEntry always
		// passes null here, so it can never overwrite a key entry.
		if (true == engineIsKeyEntry(alias) && null == privateKey) {
			ke = new KeyStoreException(strings[56] + entrySetMethod
					+ strings[47] + strings[50]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[51], ke);
				debugLog.exit(16384L, className, strings[51], strings[49]);
			}
			throw ke;
		}
		if (true == engineIsCertificateEntry(alias) && null != privateKey) {
			ke = new KeyStoreException(strings[56] + entrySetMethod
					+ strings[47] + strings[57]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[51], ke);
				debugLog.exit(16384L, className, strings[51], strings[49]);
			}
			throw ke;
		}
		if (null == leafCert) {
			ke = new KeyStoreException(strings[56] + entrySetMethod
					+ strings[47] + strings[45]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[51], ke);
				debugLog.exit(16384L, className, strings[51], strings[49]);
			}
			throw ke;
		}
		// checkValidity with no argument tests against the current system time, so the same
		// certificate can pass today and fail later.
		if (leafCert instanceof X509Certificate) {
			RuntimeException rte = null;
			try {
				((X509Certificate) leafCert).checkValidity();
			} catch (Exception e) {
				if (e instanceof CertificateExpiredException) {
					ke = new KeyStoreException(strings[56] + entrySetMethod
							+ strings[47] + strings[48]);
					if (debugLog != null) {
						debugLog.exception(16384L, className, strings[51], ke);
						debugLog.exit(16384L, className, strings[51],
								strings[49]);
					}
					throw ke;
				}
				rte = new RuntimeException(strings[53] + entrySetMethod + "", e);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[51], rte);
					debugLog.exit(16384L, className, strings[51], strings[52]);
				}
				throw rte;
			}
			try {
				// Reuses engineGetCertificate, so for a key entry this checks the leaf of the
				// stored chain, and for a trusted entry the stored certificate.
				X509Certificate cert = (X509Certificate) engineGetCertificate(alias);
				cert.checkValidity();
			} catch (Exception e) {
				if (e instanceof CertificateExpiredException) {
					ke = new KeyStoreException(strings[56] + entrySetMethod
							+ strings[47] + strings[55]);
					if (debugLog != null) {
						debugLog.exception(16384L, className, strings[51], ke);
						debugLog.exit(16384L, className, strings[51],
								strings[49]);
					}
					throw ke;
				}
				rte = new RuntimeException(strings[58] + entrySetMethod + "", e);
				if (debugLog != null) {
					debugLog.exception(16384L, className, strings[51], rte);
					debugLog.exit(16384L, className, strings[51], strings[49]);
				}
				throw rte;
			}
		} else {
			// A leaf of any non-X.509 certificate type is always rejected.
			ke = new KeyStoreException(strings[54] + entrySetMethod
					+ strings[47] + strings[46]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[51], ke);
				debugLog.exit(16384L, className, strings[51], strings[49]);
			}
			throw ke;
		}
		if (debugLog != null) {
			debugLog.exit(16384L, className, strings[51], strings[44]);
		}
	}

	/**
	 * Deleting an alias that matches nothing, even case-insensitively, is a silent no-op; a null
	 * alias throws IllegalArgumentException.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[1], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[1], e);
				debugLog.exit(16384L, className, strings[1]);
			}
			throw e;
		}
		synchronized (entries) {
			Object oldEntry = lookupEntry(alias);
			// An entry that has a certOwner is kept in previousEntries before removal, so
			// engineStore still writes it.
			if (oldEntry != null) {
				String oldCertOwner = null;
				if (oldEntry instanceof TrustedCertEntryRACF)
					oldCertOwner = ((TrustedCertEntryRACF) oldEntry).certOwner;
				else if (oldEntry instanceof PrivateKeyEntryRACF)
					oldCertOwner = ((PrivateKeyEntryRACF) oldEntry).certOwner;
				if (oldCertOwner != null)
					previousEntries.put(alias, oldEntry);
				entries.remove(alias);
			}
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[1]);
	}

	/**
	 * Enumerates the aliases exactly as they were stored, in Hashtable order, and previousEntries
	 * are not included.
	 */
	@Override
	public Enumeration engineAliases() {
		if (debugLog != null) {
			debugLog.entry(16384L, className, strings[20]);
			debugLog.exit(16384L, className, strings[20], entries.keys());
		}
		return entries.keys();
	}

	/**
	 * Matching is case-insensitive through lookupEntry, so "Server" finds an entry stored as
	 * "server".
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[19], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[19], e);
				debugLog.exit(16384L, className, strings[19]);
			}
			throw e;
		}
		boolean contains = false;
		if (lookupEntry(alias) != null)
			contains = true;
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[19],
					new Boolean(contains));
		return contains;
	}

	/**
	 * Counts only the live entries, not those in previousEntries.
	 */
	@Override
	public int engineSize() {
		if (debugLog != null) {
			debugLog.entry(16384L, className, strings[59]);
			debugLog.exit(16384L, className, strings[59], entries.size());
		}
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[61], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[61], e);
				debugLog.exit(16384L, className, strings[61]);
			}
			throw e;
		}
		boolean isKeyEntry = false;
		Object entry = lookupEntry(alias);
		if (entry != null && entry instanceof PrivateKeyEntryRACF)
			isKeyEntry = true;
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[61], isKeyEntry);
		return isKeyEntry;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[68], alias);
		if (alias == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[0]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[68], e);
				debugLog.exit(16384L, className, strings[68]);
			}
			throw e;
		}
		boolean isCert = false;
		Object entry = lookupEntry(alias);
		if (entry != null && entry instanceof TrustedCertEntryRACF)
			isCert = true;
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[68], isCert);
		return isCert;
	}

	/**
	 * Scans the live entries in Hashtable order and returns the first alias whose trusted
	 * certificate or chain leaf equals the argument. Key entries without a chain are skipped, and
	 * a null argument matches nothing, so the result is null.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[37], cert);
		Enumeration aliases = entries.keys();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			Certificate retrievedCert = null;
			Object entry = entries.get(alias);
			if (entry instanceof TrustedCertEntryRACF)
				retrievedCert = ((TrustedCertEntryRACF) entry).cert;
			else if (entry instanceof PrivateKeyEntryRACF
					&& ((PrivateKeyEntryRACF) entry).chain != null)
				retrievedCert = ((PrivateKeyEntryRACF) entry).chain[0];
			else
				continue;
			if (retrievedCert.equals(cert)) {
				if (debugLog != null)
					debugLog.exit(16384L, className, strings[37], alias);
				return alias;
			}
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[37], null);
		return null;
	}

	/**
	 * Wraps the caller's stream in a DigestOutputStream seeded by createDigest, then writes
	 * keystoreName, STORE_MAGIC, the version 1, the two table sizes, every previous entry and then
	 * every live entry as serialized objects. The digest bytes come last. The caller's stream is
	 * flushed but not closed.
	 */
	@Override
	public void engineStore(OutputStream stream, char password[])
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[66], stream, password);
		ObjectOutputStream objectOutputStream = null;
		if (stream == null) {
			IllegalArgumentException e = new IllegalArgumentException(
					strings[65]);
			if (debugLog != null) {
				debugLog.exception(16384L, className, strings[66], e);
				debugLog.exit(16384L, className, strings[66]);
			}
			throw e;
		}
		synchronized (entries) {
			DigestOutputStream digestOutputStream = null;
			MessageDigest digest = null;
			char pass[];
			// A supplied password is copied rather than used directly, and a null one falls back
			// to the default characters.
			if (password == null)
				pass = strings[28].toCharArray();
			else
				pass = password.clone();
			digest = createDigest(pass);
			digestOutputStream = new DigestOutputStream(stream, digest);
			objectOutputStream = new ObjectOutputStream(digestOutputStream);
			objectOutputStream.writeObject(keystoreName);
			objectOutputStream.writeInt(STORE_MAGIC);
			// The previous-entry count is written before the live count, matching the order in
			// which the two loops below write the entries.
			objectOutputStream.writeInt(1);
			objectOutputStream.writeInt(previousEntries.size());
			objectOutputStream.writeInt(entries.size());
			for (Enumeration previousAliases = previousEntries.keys(); previousAliases
					.hasMoreElements();) {
				String alias = (String) previousAliases.nextElement();
				Object entry = previousEntries.get(alias);
				objectOutputStream.writeObject(entry);
			}
			for (Enumeration aliases = entries.keys(); aliases
					.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				Object entry = entries.get(alias);
				objectOutputStream.writeObject(entry);
			}
			// The digest covers the password prefix from createDigest plus all bytes that passed
			// through the digest stream; the digest bytes themselves go out after it has been
			// computed.
			byte digested[] = digest.digest();
			objectOutputStream.write(digested);
			objectOutputStream.flush();
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[66]);
	}

	/**
	 * Reads a magic int, a version (1 or 2) and an entry count, then typed entries. Type 1 is a
	 * key entry: alias, certOwner, date, key length and bytes, chain length, then each
	 * certificate. Type 2 is a certificate entry with one certificate. Version 2 puts a
	 * certificate-factory type name before every certificate.
	 */
	@Override
	public void engineLoad(InputStream stream, char password[])
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[10], stream, password);
		synchronized (entries) {
			DataInputStream dataInputStream = null;
			CertificateFactory certificateFactory = null;
			MessageDigest digest = null;
			Hashtable certFactoryTable = null;
			// A null stream returns at once and leaves the current entries unchanged, as when a
			// new empty keystore is initialized.
			if (stream == null)
				return;
			// Without a password no digest is computed, and the trailing digest bytes are never
			// read or checked.
			if (password != null) {
				digest = createDigest(password);
				dataInputStream = new DataInputStream(new DigestInputStream(
						stream, digest));
			} else
				dataInputStream = new DataInputStream(stream);
			int magic = dataInputStream.readInt();
			int version = dataInputStream.readInt();
			// Any version other than 1 or 2, or a wrong magic value, rejects the stream before any
			// entry is touched.
			if (magic != STORE_MAGIC
					|| (version != 1 && version != 2))
				throw new IOException(strings[11]);
			// Version 1 uses one factory for every certificate; its lookup prefers the provider
			// named in strings[14] and falls back to any installed provider.
			if (version == 1)
				try {
					certificateFactory = CertificateFactory.getInstance(
							strings[15], strings[14]);
				} catch (NoSuchProviderException e1) {
					certificateFactory = CertificateFactory
							.getInstance(strings[15]);
				}
			else
				certFactoryTable = new Hashtable(3);
			// Existing entries are dropped before parsing, so an exception partway through leaves
			// only the entries read so far; previousEntries is not cleared.
			entries.clear();
			int size = dataInputStream.readInt();
			for (int i = 0; i < size; i++) {
				int type = dataInputStream.readInt();
				if (type == 1) {
					PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
					String alias = dataInputStream.readUTF();
					entry.alias = new String(alias);
					entry.certOwner = new String(dataInputStream.readUTF());
					entry.date = new Date(dataInputStream.readLong());
					try {
						// A length too large to allocate becomes an IOException instead of an
						// OutOfMemoryError escaping to the caller.
						entry.protectedKey = new byte[dataInputStream
								.readInt()];
					} catch (OutOfMemoryError e) {
						throw new IOException(strings[9]);
					}
					dataInputStream.readFully(entry.protectedKey);
					try {
						entry.chain = new Certificate[dataInputStream.readInt()];
					} catch (OutOfMemoryError e) {
						throw new IOException(strings[7]);
					}
					for (int j = 0; j < entry.chain.length; j++) {
						// In version 2 each certificate names its own factory type, and factories
						// are cached by that name so repeated types are created only once.
						if (version == 2) {
							String algorithm = dataInputStream.readUTF();
							if (certFactoryTable.containsKey(algorithm))
								certificateFactory = (CertificateFactory) certFactoryTable
										.get(algorithm);
							else {
								try {
									certificateFactory = CertificateFactory
											.getInstance(algorithm,
													strings[14]);
								} catch (NoSuchProviderException e1) {
									certificateFactory = CertificateFactory
											.getInstance(algorithm);
								}
								certFactoryTable.put(algorithm,
										certificateFactory);
							}
						}
						byte encodedCert[] = null;
						try {
							encodedCert = new byte[dataInputStream.readInt()];
						} catch (OutOfMemoryError e) {
							throw new IOException(strings[13]);
						}
						dataInputStream.readFully(encodedCert);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								encodedCert);
						entry.chain[j] = certificateFactory
								.generateCertificate(bais);
						bais.close();
					}
					entries.put(alias, entry);
				} else if (type == 2) {
					TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
					String alias = dataInputStream.readUTF();
					entry.alias = new String(alias);
					entry.certOwner = new String(dataInputStream.readUTF());
					entry.date = new Date(dataInputStream.readLong());
					if (version == 2) {
						String algorithm = dataInputStream.readUTF();
						if (certFactoryTable.containsKey(algorithm))
							certificateFactory = (CertificateFactory) certFactoryTable
									.get(algorithm);
						else {
							try {
								certificateFactory = CertificateFactory
										.getInstance(algorithm, strings[14]);
							} catch (NoSuchProviderException e1) {
								certificateFactory = CertificateFactory
										.getInstance(algorithm);
							}
							certFactoryTable.put(algorithm, certificateFactory);
						}
					}
					byte encodedCert[] = null;
					try {
						encodedCert = new byte[dataInputStream.readInt()];
					} catch (OutOfMemoryError e) {
						throw new IOException(strings[13]);
					}
					dataInputStream.readFully(encodedCert);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							encodedCert);
					entry.cert = certificateFactory.generateCertificate(bais);
					bais.close();
					entries.put(alias, entry);
				} else {
					throw new IOException(strings[12]);
				}
			}
			// The digest is taken before the trailing bytes are read, so it covers only the
			// entries; the next computed.length bytes of the stream must match it byte for byte.
			if (password != null) {
				byte computed[] = digest.digest();
				byte actual[] = new byte[computed.length];
				dataInputStream.readFully(actual);
				for (int i = 0; i < computed.length; i++)
					if (computed[i] != actual[i])
						throw new IOException(strings[8]);

			}
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[10]);
	}

	/**
	 * Returns a digest already primed with the password and a fixed suffix, so any data later
	 * passed through it is hashed after that prefix. The algorithm named in strings[40] is taken
	 * from the provider in strings[14] when available, otherwise from any provider.
	 */
	private MessageDigest createDigest(char password[])
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[38], password);
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(strings[40], strings[14]);
		} catch (NoSuchProviderException e) {
			digest = MessageDigest.getInstance(strings[40]);
		}
		// Each char becomes two bytes, high byte first; for example, 'A' (0x0041) adds 0x00 then
		// 0x41.
		byte digestBytes[] = new byte[password.length * 2];
		int index = 0;
		for (int i = 0; i < password.length; i++) {
			digestBytes[index++] = (byte) (password[i] >> 8);
			digestBytes[index++] = (byte) password[i];
		}

		digest.update(digestBytes);
		// The temporary copy of the password bytes is zeroed once it has been fed to the digest.
		for (int i = 0; i < digestBytes.length; i++)
			digestBytes[i] = 0;

		// The fixed text is encoded with the charset named in strings[41], so the same password
		// always yields the same digest prefix.
		digest.update(strings[39].getBytes(strings[41]));
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[38], digest);
		return digest;
	}

	// Exact lookup first, then a case-insensitive match over all aliases
	private Object lookupEntry(String alias) {
		if (debugLog != null)
			debugLog.entry(16384L, className, strings[23], alias);
		Object entry = null;
		entry = entries.get(alias);
		// The fallback walks every alias in Hashtable order and returns the first case-insensitive
		// match, so when two stored aliases differ only in case and neither matches exactly, which
		// one is returned is unspecified.
		if (entry == null) {
			Enumeration aliases = entries.keys();
			while (aliases.hasMoreElements()) {
				String currentAlias = (String) aliases.nextElement();
				if (debugLog != null)
					debugLog.text(16384L, className, strings[24], currentAlias);
				if (alias.compareToIgnoreCase(currentAlias) == 0) {
					entry = entries.get(currentAlias);
					if (debugLog != null)
						debugLog.exit(16384L, className, strings[25], entry);
					return entry;
				}
			}
			if (debugLog != null)
				debugLog.exit(16384L, className, strings[21], null);
			return null;
		}
		if (debugLog != null)
			debugLog.exit(16384L, className, strings[22], entry);
		return entry;
	}

	/**
	 * Converts the string to a char array, and for input shorter than two characters first XORs
	 * its single character with 126.
	 */
	private static char[] stringToChars(String s) {
		char[] buffer = s.toCharArray();
		if (buffer.length < 2)
			buffer[0] = (char) (buffer[0] ^ 126);
		return buffer;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5, cycling 38, 16,
	 * 115, 55 and 126; for example, position 7 gives 7 % 5 = 2, so it uses 115. The result is
	 * interned.
	 */
	private static String decodeString(char[] chars) {
		char[] addrs;
		int i;
		for (addrs = chars, i = 0; i < (addrs = addrs).length; i++) {
			int position = i;
			addrs[position] = (char) (addrs[position] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 126 : 55
					: 115 : 16 : 38));
		}

		return new String(addrs).intern();
	}

}
