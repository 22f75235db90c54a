/*
 * Keeps private keys and certificates in memory as a KeyStoreSpi and moves them to and from a
 * PKCS#12 PFX stream. One table maps each lowercased alias to one of four entry kinds: named or
 * unnamed, key or certificate. Private keys are stored only as KeyProtector output and are
 * decrypted only on demand. engineStore decrypts every key with the store password and writes keys
 * and certificates into a PFX, linked by local key ids. engineLoad checks the MAC, builds entries
 * for friendly-named items first, then adds leftover unnamed keys and certificates under aliases
 * built from certificate fields. buildChain pairs each private key with its certificate and that
 * certificate's issuers.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore extends KeyStoreSpi
{
	private static Date					epoch;
	/**
	 * Maps each lowercased alias to a NamedKeyEntry, UnnamedKeyEntry, NamedCertEntry or
	 * UnnamedCertEntry. Every accessor lowercases its alias before lookup, so aliases are
	 * case-insensitive and a null alias throws NullPointerException. Writers synchronize on this
	 * table.
	 */
	private Hashtable					entries				= new Hashtable();
	/**
	 * Bytes that buildChain signs with a private key and then verifies with each candidate
	 * certificate's public key, to find the certificate that belongs to the key.
	 */
	private static final byte[]			challenge;

	/**
	 * Constant table filled once at class load. Index 0 is passed as the provider name to
	 * KeyFactory and Signature. Other indexes supply exception messages, the PFX protection
	 * argument and the algorithm names buildChain compares against.
	 */
	static final private String[] strings;
	static {
		// Each slot goes through charsFromString and then stringFromChars, so every constant is
		// interned before use.
		final String s[] = new String[16];
		s[0] = stringFromChars(charsFromString(""));
		s[1] = stringFromChars(charsFromString(""));
		s[2] = stringFromChars(charsFromString(""));
		s[3] = stringFromChars(charsFromString(""));
		s[4] = stringFromChars(charsFromString(""));
		s[5] = stringFromChars(charsFromString(""));
		s[6] = stringFromChars(charsFromString(""));
		s[7] = stringFromChars(charsFromString(""));
		s[8] = stringFromChars(charsFromString(""));
		s[9] = stringFromChars(charsFromString(""));
		s[10] = stringFromChars(charsFromString(""));
		s[11] = stringFromChars(charsFromString(""));
		s[12] = stringFromChars(charsFromString(""));
		s[13] = stringFromChars(charsFromString(""));
		s[14] = stringFromChars(charsFromString(""));
		s[15] = stringFromChars(charsFromString(""));
	strings = s; epoch = new Date(0L); challenge = stringFromChars(charsFromString("")).getBytes();}

	/**
	 * Returns null for an absent alias or a certificate entry. For key entries it parses the
	 * stored bytes as EncryptedPrivateKeyInfo and has a KeyProtector built from the caller's
	 * password decrypt them. A parse failure is reported as UnrecoverableKeyException.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Key result = null;
		Object entry = entries.get(alias.toLowerCase());

		// Certificate entries carry no key, so they yield null rather than an exception, which is
		// what engineIsKeyEntry callers expect.
		if ((entry == null) || (entry instanceof NamedCertEntry) || (entry instanceof UnnamedCertEntry)) return null;
		KeyProtector decrypter = new KeyProtector(password);
		EncryptedPrivateKeyInfo epki;
		byte[] encryptedKey = null;
		if (entry instanceof NamedKeyEntry)
		{
			encryptedKey = ((NamedKeyEntry) entry).encryptedKey;
			try {epki = new EncryptedPrivateKeyInfo(encryptedKey);}
			catch (IOException ioe){throw new UnrecoverableKeyException(strings[6]);}
			result = decrypter.decrypt(epki);
		}
		else if (entry instanceof UnnamedKeyEntry)
		{
			encryptedKey = ((UnnamedKeyEntry) entry).encryptedKey;
			try {epki = new EncryptedPrivateKeyInfo(encryptedKey);}
			catch (IOException ioe){throw new UnrecoverableKeyException(strings[6]);}
			result = decrypter.decrypt(epki);
		}
		return result;
	}

	/**
	 * Returns a clone so callers cannot replace elements of the stored array. Certificate entries,
	 * and key entries without a chain, give null.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		Certificate[] result = null;
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null)
		{
			if (entry instanceof NamedKeyEntry)
			{
				if (((NamedKeyEntry) entry).chain != null) result = ((NamedKeyEntry) entry).chain.clone();
			}
			else if (entry instanceof UnnamedKeyEntry)
			{
				if (((UnnamedKeyEntry) entry).chain != null) result = ((UnnamedKeyEntry) entry).chain.clone();
			}
		}
		return result;
	}

	/**
	 * For key entries the answer is chain[0], the certificate whose public key matched the private
	 * key in buildChain or the first element given to engineSetKeyEntry.
	 */
	@Override
	public Certificate engineGetCertificate(String alias)
	{
		Certificate result = null;
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null)
		{
			if (entry instanceof NamedCertEntry)
			{
				result = ((NamedCertEntry) entry).certificate;
			}
			else if (entry instanceof UnnamedCertEntry)
			{
				result = ((UnnamedCertEntry) entry).certificate;
			}
			else if (entry instanceof NamedKeyEntry)
			{
				if (((NamedKeyEntry) entry).chain != null) result = ((NamedKeyEntry) entry).chain[0];
			}
			else if (entry instanceof UnnamedKeyEntry)
			{
				if (((UnnamedKeyEntry) entry).chain != null) result = ((UnnamedKeyEntry) entry).chain[0];
			}
		}
		return result;
	}

	/**
	 * Entries that never received a date, and absent aliases, report a fresh Date at the epoch (0
	 * ms) instead of null.
	 */
	@Override
	public Date engineGetCreationDate(String alias)
	{
		Object entry = entries.get(alias.toLowerCase());
		Date result = null;

		if (entry != null)
		{
			if (entry instanceof NamedKeyEntry)
			{
				result = ((NamedKeyEntry) entry).getDate();
			}
			else if (entry instanceof NamedCertEntry)
			{
				result = ((NamedCertEntry) entry).getDate();
			}
			else if (entry instanceof UnnamedCertEntry)
			{
				result = ((UnnamedCertEntry) entry).getDate();
			}
			else if (entry instanceof UnnamedKeyEntry)
			{
				result = ((UnnamedKeyEntry) entry).getDate();
			}
		}

		return result == null ? new Date(0L) : result;
	}

	/**
	 * Accepts only PrivateKey instances. The key is encrypted with the entry password and stamped
	 * with the current time, and the chain is cloned. Any existing entry of any kind under the
	 * alias is replaced.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
	{
		synchronized (entries)
		{
			try
			{
				KeyProtector encrypter = new KeyProtector(password);

				if (key instanceof PrivateKey)
				{
					NamedKeyEntry entry = new NamedKeyEntry(this);
					entry.setDate(new Date());
					entry.encryptedKey = encrypter.encrypt((PrivateKey) key);
					if (chain != null) entry.chain = chain.clone();

					entries.put(alias.toLowerCase(), entry);
				}
				else throw new KeyStoreException(strings[8]);
			}
			catch (Exception e)
			{
				// This also catches the KeyStoreException thrown for a non-private key just above,
				// re-throwing it with the same message. For every failure only the message is
				// kept; the cause is dropped.
				throw new KeyStoreException(e.getMessage());
			}
		}
	}

	/**
	 * Pre-encoded keys are always rejected, with the same message used for non-private keys.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException(strings[8]);
	}

	/**
	 * A key entry under the alias blocks the call. A certificate entry is overwritten. The new
	 * entry gets no creation date.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException
	{
		synchronized (entries)
		{
			Object entry = entries.get(alias.toLowerCase());
			if ((entry instanceof NamedKeyEntry) || (entry instanceof UnnamedKeyEntry)) throw new KeyStoreException(strings[7]);

			NamedCertEntry newEntry = new NamedCertEntry(this);

			newEntry.certificate = certificate;

			entries.put(alias.toLowerCase(), newEntry);
		}
	}

	/**
	 * Removing an alias that is not present changes nothing.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		synchronized (entries)
		{
			entries.remove(alias.toLowerCase());
		}
	}

	@Override
	public Enumeration engineAliases()
	{
		return entries.keys();
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		return entries.containsKey(alias.toLowerCase());
	}

	@Override
	public int engineSize()
	{
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());

		if ((entry != null) && ((entry instanceof NamedKeyEntry) || (entry instanceof UnnamedKeyEntry)))
		{
			result = true;
		}
		return result;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());

		if ((entry != null) && ((entry instanceof NamedCertEntry) || (entry instanceof UnnamedCertEntry)))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Linear scan in Hashtable order that compares each entry's certificate, or a key entry's
	 * chain[0], with equals. If several aliases match, the code does not fix which one is
	 * returned; with no match it returns null.
	 */
	@Override
	public String engineGetCertificateAlias(Certificate certificate)
	{
		for (Enumeration e = entries.keys(); e.hasMoreElements();)
		{
			String alias = (String) e.nextElement();
			Object entry = entries.get(alias);
			Certificate cert = null;

			if (entry instanceof NamedCertEntry) cert = ((NamedCertEntry) entry).certificate;
			else if (entry instanceof UnnamedCertEntry) cert = ((UnnamedCertEntry) entry).certificate;
			else if (entry instanceof NamedKeyEntry && ((NamedKeyEntry) entry).chain != null) cert = ((NamedKeyEntry) entry).chain[0];
			else if (entry instanceof UnnamedKeyEntry && ((UnnamedKeyEntry) entry).chain != null) cert = ((UnnamedKeyEntry) entry).chain[0];
			else continue;
			if (cert.equals(certificate)) return alias;
		}
		return null;
	}

	/**
	 * The password is mandatory here and its absence is reported as IllegalArgumentException,
	 * outside the IOException wrapping below.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized (entries)
		{
			if (password == null) throw new IllegalArgumentException(strings[3]);

			byte[] id;
			// Seeds local key ids from the current time in milliseconds. Each item takes the next
			// decimal value as its id.
			long idcounter = (new Date()).getTime();

			try
			{
				PFX pfx = new PFX();

				for (Enumeration e = entries.keys(); e.hasMoreElements();)
				{
					String alias = (String) e.nextElement();
					Object entry = entries.get(alias);
					EncryptedPrivateKeyInfo encryptedKey;
					Certificate[] chain;
					byte[] encryptedKeyBytes;

					if (entry instanceof NamedKeyEntry)
					{
						// The id ties a private key to the certificate added with the same id, so
						// a reader can pair them.
						id = String.valueOf(idcounter++).getBytes();
						KeyProtector decrypter = new KeyProtector(password);
						encryptedKeyBytes = ((NamedKeyEntry) entry).encryptedKey;
						encryptedKey = new EncryptedPrivateKeyInfo(encryptedKeyBytes);

						Key protectedKey = decrypter.decrypt(encryptedKey);

						Date d = ((NamedKeyEntry) entry).getDate();
						// A named key's id becomes its creation time as a decimal string.
						// engineLoad parses the id back with Long.parseLong, so creation dates
						// survive a store and load.
						if (d != null) id = String.valueOf(d.getTime()).getBytes();

						pfx.addPrivateKey((PrivateKey) protectedKey, alias, id);

						chain = ((NamedKeyEntry) entry).chain;

						if (chain != null)
						{
							for (int i = 0; i < chain.length; i++)
							{
								pfx.addCertificate(chain[i], alias, id);
								// The id advances after each certificate. Only chain[0] shares the
								// key's id; issuer certificates get fresh ids. Example: key and
								// chain[0] share id N, chain[1] gets N+1.
								id = String.valueOf(idcounter++).getBytes();
							}
						}
					}
					else if (entry instanceof UnnamedKeyEntry)
					{
						id = String.valueOf(idcounter++).getBytes();
						KeyProtector decrypter = new KeyProtector(password);
						encryptedKeyBytes = ((UnnamedKeyEntry) entry).encryptedKey;
						encryptedKey = new EncryptedPrivateKeyInfo(encryptedKeyBytes);
						Key protectedKey = decrypter.decrypt(encryptedKey);
						// Unnamed entries are written with a null friendly name, so after
						// reloading they come back through the unnamed paths with synthesized
						// aliases.
						pfx.addPrivateKey((PrivateKey) protectedKey, null, id);

						chain = ((UnnamedKeyEntry) entry).chain;

						if (chain != null)
						{
							for (int i = 0; i < chain.length; i++)
							{
								pfx.addCertificate(chain[i], null, id);
								id = String.valueOf(idcounter++).getBytes();
							}
						}
					}
					else if (entry instanceof NamedCertEntry)
					{
						id = String.valueOf(idcounter++).getBytes();
						pfx.addCertificate(((NamedCertEntry) entry).certificate, alias, id);
					}
					else if (entry instanceof UnnamedCertEntry)
					{
						id = String.valueOf(idcounter++).getBytes();
						pfx.addCertificate(((UnnamedCertEntry) entry).certificate, null, id);
					}
				}
				// Protection and encoding happen only after every entry is added. Any failure in
				// the loop or here becomes an IOException prefixed with strings[2].
				pfx.protect(strings[1], password);
				pfx.encode(stream);
			}
			catch (Exception e)
			{
				throw new IOException(strings[2] + e.getMessage());
			}
		}
	}

	/**
	 * A null stream or password returns with the table untouched. Loading never clears the table;
	 * it only adds or replaces entries.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized (entries)
		{
			if (stream == null) return;
			if (password == null) return;

			byte[] encodedPFX = stream.readAllBytes();

			PFX pfx = new PFX(encodedPFX);
			// The MAC is checked against the password before any content is read, so a wrong
			// password fails here with an IOException.
			if (!pfx.verifyMac(password)) throw new IOException(strings[4]);

			NamedKeyEntry newKeyEntry;
			NamedCertEntry newCertEntry;
			UnnamedKeyEntry newUserKeyEntry;
			UnnamedCertEntry newCACertEntry;
			Certificate certs[] = null;
			Certificate cchain[] = null;
			PrivateKeyInfo pkey_info[] = null;
			EncryptedPrivateKeyInfo pkey_enc[] = null;
			String friendlyNames[] = null;

			// Do this first...
			try
			{
				friendlyNames = pfx.getFriendlyNames(password);
			}
			catch (Exception e)
			{
				// If friendly names cannot be read, every item is handled by the unnamed paths
				// below.
				friendlyNames = null;
			}

			// These vectors record what named entries consumed, so the unnamed passes can skip
			// duplicates. chainedCertificates holds the leaf certificate of every key entry
			// created.
			Vector namedCertificates = new Vector();
			Vector namedPrivateKeys = new Vector();
			Vector namedEPrivateKeys = new Vector();
			Vector chainedCertificates = new Vector();

			try
			{
				// These calls return every certificate, plaintext key and shrouded key, whatever
				// their friendly name.
				certs = pfx.getCertificates(password);
				pkey_info = pfx.getPrivateKeys(password);
				pkey_enc = pfx.getShroudedKeys(password);
			}
			catch (Exception e)
			{
				throw new IOException(strings[5] + e.getMessage());
			}

			// Each friendly name yields at most one entry. A plaintext key takes priority, then a
			// shrouded key, then a certificate. All items carrying the name are still recorded for
			// de-duplication.
			if (friendlyNames != null)
			{
				for (int i = 0; i < friendlyNames.length; i++)
				{
					try
					{
						PrivateKeyInfo namedPKI[] = pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
						EncryptedPrivateKeyInfo namedEPKI[] = pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
						Certificate namedCerts[] = pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);
						byte[] keyid = null;

						if (namedCerts != null)
						{
							for (int j = 0; j < namedCerts.length; j++)
							{
								namedCertificates.add(namedCerts[j]);
							}
						}
						if (namedPKI != null)
						{
							for (int j = 0; j < namedPKI.length; j++)
							{
								namedPrivateKeys.add(namedPKI[j]);
							}
						}
						if (namedEPKI != null)
						{
							for (int j = 0; j < namedEPKI.length; j++)
							{
								namedEPrivateKeys.add(namedEPKI[j]);
							}
						}

						if ((namedPKI != null) && (namedPKI.length != 0))
						{
							// The key is rebuilt through the table's provider so buildChain can
							// sign with it. The chain is searched among all certificates, not only
							// the named ones.
							PrivateKey prvkey = reencodePrivateKey(namedPKI[0]);
							cchain = buildChain(prvkey, certs);
							// The local key id is read as a decimal millisecond count, as
							// engineStore writes it. Example: an id of "12345" gives Date(12345).
							// An id that does not parse leaves the date at the epoch.
							keyid = pfx.getLocalKeyIdOfPrivateKey(new PrivateKeyInfo(prvkey.getEncoded()), password);
							long d = 0;
							try {d = Long.parseLong(new String(keyid));} catch (Exception e) {}
							newKeyEntry = new NamedKeyEntry(this);
							newKeyEntry.setDate(new Date(d));
							if (cchain != null)
							{
								newKeyEntry.chain = cchain.clone();
								chainedCertificates.add(newKeyEntry.chain[0]);
							}
							// The key is re-encrypted with the load password, so engineGetKey must
							// later be given that same password.
							newKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(namedPKI[0]);
							entries.put(friendlyNames[i].toLowerCase(), newKeyEntry);
						}
						else if ((namedEPKI != null) && (namedEPKI.length != 0))
						{
							PrivateKeyInfo namedEPKII = new PrivateKeyInfo(namedEPKI[0].decrypt(password));
							PrivateKey prvkey = reencodePrivateKey(namedEPKII);
							cchain = buildChain(prvkey, pfx.getCertificates(password));
							keyid = pfx.getLocalKeyIdOfPrivateKey(namedEPKII, password);
							long d = 0;
							try {d = Long.parseLong(new String(keyid));} catch (Exception e) {}
							newKeyEntry = new NamedKeyEntry(this);
							newKeyEntry.setDate(new Date(d));
							if (cchain != null)
							{
								newKeyEntry.chain = cchain.clone();
								chainedCertificates.add(newKeyEntry.chain[0]);
							}
							newKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(prvkey);
							entries.put(friendlyNames[i].toLowerCase(), newKeyEntry);
						}
						else if (namedCerts != null && namedCerts.length != 0)
						{
							newCertEntry = new NamedCertEntry(this);
							// A name that matches only certificates stores the last certificate
							// with that name.
							newCertEntry.certificate = namedCerts[namedCerts.length - 1];
							entries.put(friendlyNames[i].toLowerCase(), newCertEntry);
						}
					}
					catch (Exception e)
					{
						// Any failure for one name aborts the load, but entries already put stay
						// in the table.
						throw new IOException(strings[5] + e.getMessage());
					}
				}
			}

			// Plaintext keys without a friendly name are handled only if named keys cover fewer
			// than all of them.
			if ((pkey_info != null) && (pkey_info.length != 0))
			{
				if (namedPrivateKeys.size() == 0)
				{
					for (int i = 0; i < pkey_info.length; i++)
					{
						// In this branch a failure aborts the load. In the de-duplicating branch
						// below, failures are skipped.
						try
						{
							PrivateKey prvkey = reencodePrivateKey(pkey_info[i]);
							cchain = buildChain(prvkey, certs);

							newUserKeyEntry = new UnnamedKeyEntry(this);

							// A key with no matching certificate produces no entry. The alias is
							// the leaf's serial number, subject DN and issuer DN joined; for
							// example serial 5, subject CN=A and issuer CN=B give 5cn=acn=b.
							if (cchain != null)
							{
								newUserKeyEntry.chain = cchain.clone();
								chainedCertificates.add(newUserKeyEntry.chain[0]);
								newUserKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(pkey_info[i]);

								String alias = newUserKeyEntry.chain[0].getSerialNumber().toString() + newUserKeyEntry.chain[0].getSubjectDN().toString()
									+ newUserKeyEntry.chain[0].getIssuerDN().toString();
								entries.put(alias.toLowerCase(), newUserKeyEntry);
							}
						}
						catch (Exception e)
						{
							throw new IOException(e.getMessage());
						}
					}
				}
				else if (namedPrivateKeys.size() < pkey_info.length)
				{
					// eliminate the duplicates
					Vector v = new Vector();
					for (int i = 0; i < pkey_info.length; i++)
						v.add(pkey_info[i]);

					for (Enumeration list = namedPrivateKeys.elements(); list.hasMoreElements();)
					{
						// Keys are compared by their encoded bytes. Setting i to v.size() ends the
						// inner loop, so each named key removes one copy. Example: two identical
						// unnamed copies and one named copy leave one copy.
						PrivateKey privatekey = (PrivateKey) list.nextElement();
						for (int i = 0; i < v.size(); i++)
						{
							if (bytesEqual(privatekey.getEncoded(), ((PrivateKey) v.elementAt(i)).getEncoded()))
							{
								v.remove(i);
								i = v.size();
							}
						}
					}

					if (v.size() != 0)
					{
						for (int i = 0; i < v.size(); i++)
						{
							try
							{
								PrivateKey prvkey = reencodePrivateKey((PrivateKey) v.elementAt(i));
								cchain = buildChain(prvkey, certs);

								newUserKeyEntry = new UnnamedKeyEntry(this);

								if (cchain != null)
								{
									newUserKeyEntry.chain = cchain.clone();
									chainedCertificates.add(newUserKeyEntry.chain[0]);
									newUserKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(prvkey);

									String alias = newUserKeyEntry.chain[0].getSerialNumber().toString() + newUserKeyEntry.chain[0].getSubjectDN().toString()
										+ newUserKeyEntry.chain[0].getIssuerDN().toString();
									entries.put(alias.toLowerCase(), newUserKeyEntry);
								}
							}
							catch (Exception e)
							{
								// keys that cannot be processed are skipped
							}
						}
					}
				}
			}
			// Shrouded keys follow the same rules as plaintext keys, but de-duplication compares
			// their encrypted encodings. Each remaining key is decrypted with the store password.
			if ((pkey_enc != null) && (pkey_enc.length != 0))
			{
				if (namedEPrivateKeys.size() == 0)
				{
					for (int i = 0; i < pkey_enc.length; i++)
					{
						try
						{
							PrivateKeyInfo epki = new PrivateKeyInfo(pkey_enc[i].decrypt(password));
							PrivateKey prvkey = reencodePrivateKey(epki);
							cchain = buildChain(prvkey, certs);
							newUserKeyEntry = new UnnamedKeyEntry(this);
							if (cchain != null)
							{
								newUserKeyEntry.chain = cchain.clone();
								chainedCertificates.add(newUserKeyEntry.chain[0]);
								newUserKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(epki);

								String alias = newUserKeyEntry.chain[0].getSerialNumber().toString() + newUserKeyEntry.chain[0].getSubjectDN().toString()
									+ newUserKeyEntry.chain[0].getIssuerDN().toString();

								entries.put(alias.toLowerCase(), newUserKeyEntry);
							}
						}
						catch (Exception e)
						{
							throw new IOException(e.getMessage());
						}
					}
				}
				else if (namedEPrivateKeys.size() < pkey_enc.length)
				{
					// eliminate the duplicates
					Vector v = new Vector();
					for (int i = 0; i < pkey_enc.length; i++)
						v.add(pkey_enc[i]);

					for (Enumeration list = namedEPrivateKeys.elements(); list.hasMoreElements();)
					{
						EncryptedPrivateKeyInfo privatekey = (EncryptedPrivateKeyInfo) list.nextElement();
						for (int i = 0; i < v.size(); i++)
						{
							if (bytesEqual(privatekey.encode(), ((EncryptedPrivateKeyInfo) v.elementAt(i)).encode()))
							{
								v.remove(i);
								i = v.size();
							}
						}
					}

					if (v.size() != 0)
					{
						for (int i = 0; i < v.size(); i++)
						{
							try
							{
								PrivateKeyInfo epki = new PrivateKeyInfo(((EncryptedPrivateKeyInfo) v.elementAt(i)).decrypt(password));
								PrivateKey prvkey = reencodePrivateKey(epki);
								cchain = buildChain(prvkey, certs);
								newUserKeyEntry = new UnnamedKeyEntry(this);
								if (cchain != null)
								{
									newUserKeyEntry.chain = cchain.clone();
									chainedCertificates.add(newUserKeyEntry.chain[0]);
									newUserKeyEntry.encryptedKey = (new KeyProtector(password)).encrypt(prvkey);

									String alias = newUserKeyEntry.chain[0].getSerialNumber().toString() + newUserKeyEntry.chain[0].getSubjectDN().toString()
										+ newUserKeyEntry.chain[0].getIssuerDN().toString();

									entries.put(alias.toLowerCase(), newUserKeyEntry);
								}
							}
							catch (Exception e)
							{
								// keys that cannot be processed are skipped
							}
						}
					}
				}
			}

			// Certificates become entries only when some certificate is neither named nor already
			// a key's leaf. Issuer certificates added by buildChain are not in
			// chainedCertificates, so they also become certificate entries here.
			if ((certs != null) && (certs.length != 0))
			{
				// With no named and no leaf certificates, every certificate gets an entry aliased
				// by serial number, subject DN and issuer DN. With only leaf certificates (named
				// count 0 but below the total) the branch below is taken.
				if ((namedCertificates.size() == 0) && (chainedCertificates.size() == 0))
				{
					for (int i = 0; i < certs.length; i++)
					{
						try
						{
							newCACertEntry = new UnnamedCertEntry(this);

							newCACertEntry.certificate = certs[i];

							String alias = newCACertEntry.certificate.getSerialNumber().toString() + newCACertEntry.certificate.getSubjectDN().toString()
								+ newCACertEntry.certificate.getIssuerDN().toString();
							entries.put(alias.toLowerCase(), newCACertEntry);
						}
						catch (Exception e)
						{
							throw new IOException(e.getMessage());
						}
					}
				}
				else if (namedCertificates.size() < certs.length)
				{
					// eliminate the duplicates

					Vector v = new Vector();
					for (int i = 0; i < certs.length; i++)
					{
						v.add(certs[i]);
					}

					for (Enumeration list = namedCertificates.elements(); list.hasMoreElements();)
					{
						Certificate cacert = (Certificate) list.nextElement();
						for (int i = 0; i < v.size(); i++)
						{
							// The serial number comparison is a cheap first filter. The full
							// encodings must also match before one copy is removed.
							if (((X509Certificate) cacert).getSerialNumber().compareTo(((X509Certificate) v.elementAt(i)).getSerialNumber()) == 0
								&& bytesEqual(cacert.getEncoded(), ((X509Certificate) v.elementAt(i)).getEncoded()))
							{
								v.remove(i);
								i = v.size();
							}
						}
					}

					if (chainedCertificates.size() != 0)
					{
						for (Enumeration list = chainedCertificates.elements(); list.hasMoreElements();)
						{
							Certificate cacert = (Certificate) list.nextElement();
							for (int i = 0; i < v.size(); i++)
							{
								if (((X509Certificate) cacert).getSerialNumber().compareTo(((X509Certificate) v.elementAt(i)).getSerialNumber()) == 0
									&& bytesEqual(cacert.getEncoded(), ((X509Certificate) v.elementAt(i)).getEncoded()))
								{
									v.remove(i);
									i = v.size();
								}
							}
						}
					}

					if (v.size() != 0)
					{
						for (int i = 0; i < v.size(); i++)
						{
							newCACertEntry = new UnnamedCertEntry(this);
							newCACertEntry.certificate = (Certificate) v.elementAt(i);
							// The alias in this branch is the serial number followed by the issuer
							// DN, without the subject DN used in the branch above.
							String alias = newCACertEntry.certificate.getSerialNumber().toString() + newCACertEntry.certificate.getIssuerDN().toString();
							entries.put(alias.toLowerCase(), newCACertEntry);
						}
					}
				}
			}
		}
	}

	/**
	 * Round-trips the key through its PKCS#8 encoding into a KeyFactory for its algorithm from the
	 * table's provider. It throws if that provider lacks the algorithm.
	 */
	private PrivateKey reencodePrivateKey(PrivateKey key) throws Exception
	{
		PKCS8EncodedKeySpec encodedPrivateKeyInfo = new PKCS8EncodedKeySpec(key.getEncoded());
		KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), strings[0]);
		return kf.generatePrivate(encodedPrivateKeyInfo);
	}

	/**
	 * Returns false on differing lengths, otherwise compares element by element. A null argument
	 * throws NullPointerException.
	 */
	private boolean bytesEqual(byte[] byte1, byte[] byte2)
	{
		if (byte1.length != byte2.length) return false;

		for (int i = 0; i < byte1.length; i++)
			if (byte1[i] != byte2[i]) return false;

		return true;
	}

	/**
	 * First it finds the certificate whose public key verifies a signature over the challenge made
	 * with the private key. It returns just that certificate if it is self-signed, or else that
	 * certificate followed by the issuers it can verify against. It returns null when no
	 * certificate matches.
	 */
	private Certificate[] buildChain(PrivateKey privkey, Certificate[] chain) throws Exception
	{
		Signature sig = null;
		boolean valid = false;
		Certificate signer = null;
		byte[] sigbytes;

		String type = privkey.getAlgorithm();

		// find the certificate whose public key verifies a signature made with the private key
		for (int i = 0; !valid && i < chain.length; i++)
		{
			// The signature algorithm depends only on the key algorithm. For any other key
			// algorithm sig stays null, the catch absorbs the resulting exception, no certificate
			// matches, and the method returns null.
			if (type.equalsIgnoreCase(strings[14]) || type.equalsIgnoreCase(strings[10])) sig = Signature.getInstance(strings[11], strings[0]);
			else if (type.equalsIgnoreCase(strings[15])) sig = Signature.getInstance(strings[9], strings[0]);
			else if (type.equalsIgnoreCase(strings[13])) sig = Signature.getInstance(strings[12], strings[0]);

			try
			{
				sig.initSign(privkey);
				sig.update(challenge);
				sigbytes = sig.sign();
				sig.initVerify(chain[i].getPublicKey());
				sig.update(challenge);
				if (sig.verify(sigbytes))
				{
					valid = true;
					signer = chain[i];
				}
			}
			catch (Exception e)
			{}
		}
		if (!valid) return null;
		try
		{
			// A certificate that verifies against its own public key is treated as a complete
			// one-element chain.
			signer.verify(signer.getPublicKey());
			return new Certificate[]
			{ signer };

		}
		catch (Exception e)
		{}
		// not self-signed: follow issuers until a self-issued certificate is reached
		boolean chainbuilt = false;
		Certificate current = signer;
		Vector vec = new Vector();
		vec.addElement(signer);
		Principal issuer = ((X509Certificate) current).getIssuerDN();
		for (int i = 0; !chainbuilt && i < chain.length; i++)
		{
			Principal p = ((X509Certificate) chain[i]).getSubjectDN();
			// A candidate must carry the current issuer as its subject, not already be in the
			// chain, and hold the key that verifies the current certificate. The contains check
			// prevents cycles.
			if (p.equals(issuer) && !vec.contains(chain[i]))
			{
				try
				{
					((X509Certificate) current).verify(((X509Certificate) chain[i]).getPublicKey());
					vec.addElement(chain[i]);
					issuer = ((X509Certificate) chain[i]).getIssuerDN();
					// The walk stops at a certificate whose subject equals its issuer. If no
					// issuer is found, the partial chain collected so far is returned.
					if (p.equals(issuer)) chainbuilt = true;
					current = chain[i];
					i = -1;
				}
				catch (Exception e)
				{}
			}
		}
		Certificate outcerts[] = new Certificate[vec.size()];
		for (int i = 0; i < outcerts.length; i++)
			outcerts[i] = (Certificate) vec.elementAt(i);

		vec.removeAllElements();
		return outcerts;
	}

	// first step of decoding an obfuscated string constant
	private static char[] charsFromString(String s)
	{
		// Returns the characters as a new array. A one-character input also has that character
		// XORed with 0x1e.
		char[] chars = s.toCharArray();
		if (chars.length < 2) chars[0] ^= 0x1e;
		return chars;
	}

	// second step of decoding an obfuscated string constant
	private static String stringFromChars(char[] chars)
	{
		// Each character is XORed in place with one of five keys chosen by index mod 5; for
		// example index 7 uses 7 % 5 = 2, key 73. The result is interned.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 15; break;
				case 1: key = 110; break;
				case 2: key = 73; break;
				case 3: key = 81; break;
				default: key = 30; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
