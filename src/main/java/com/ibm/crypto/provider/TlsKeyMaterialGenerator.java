/*
 * Derives SSL/TLS session key material from a master secret and the two handshake randoms,
 * returning it as one TlsKeyMaterialSpec: client and server MAC keys, cipher keys and IVs.
 * engineInit must run first; it checks the secret's format and the protocol version and stores
 * both in fields that engineGenerateKey reads. deriveKeyMaterial first expands a key block with
 * the function the version calls for: the TLS 1.2 PRF, the TLS 1.0 PRF or the SSLv3 digest chain.
 * It then slices that block in order into MAC keys, cipher keys and IVs, with an extra derivation
 * step for exportable ciphers. Message texts come from a table decoded once in the static
 * initializer.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TlsKeyMaterialGenerator
  extends KeyGeneratorSpi
{
  /**
   * Message used by every unsupported or wrong-type init call.
   */
  private static final String errorMessage;
  /**
   * Set by engineInit and still null before it, which engineGenerateKey rejects.
   */
  private TlsKeyMaterialParameterSpec paramSpec;
  /**
   * Holds (major << 8) | minor, so version 3.1 becomes 769; engineInit keeps it within 768..771.
   */
  private int protocolVersion;
  private static final String[] strings;
  
  public TlsKeyMaterialGenerator()
  {
    // Construction fails unless the provider's isAllowed check admits this class.
    if (!IBMJCE.isAllowed(getClass())) {
      throw new SecurityException(strings[10]);
    }
  }
  
  @Override
  protected void engineInit(SecureRandom random) {
    // Only init with a spec is supported, so init with just a random source or a key size always
    // throws.
    throw new InvalidParameterException(errorMessage);
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof TlsKeyMaterialParameterSpec)) {
      throw new InvalidAlgorithmParameterException(errorMessage);
    }
    paramSpec = ((TlsKeyMaterialParameterSpec)params);
    // The master secret must report the expected raw format, because deriveKeyMaterial reads its
    // bytes through getEncoded.
    if (!strings[2].equals(paramSpec.getMasterSecret().getFormat()))
    {
      throw new InvalidAlgorithmParameterException(strings[1]);
    }
    
    // For example, major 3 and minor 3 give 0x0303 = 771; the accepted range 768..771 covers SSL
    // 3.0 through TLS 1.2.
    protocolVersion = (paramSpec.getMajorVersion() << 8 | paramSpec.getMinorVersion());
    if ((protocolVersion < 768) || (protocolVersion > 771))
    {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }
  }
  
  @Override
  protected void engineInit(int keysize, SecureRandom random) {
    throw new InvalidParameterException(errorMessage);
  }
  
  @Override
  protected SecretKey engineGenerateKey() {
    if (paramSpec == null) {
      throw new IllegalStateException(strings[11]);
    }
    
    try
    {
      // Checked exceptions from digest lookup or the PRF are rethrown as ProviderException, since
      // this override cannot declare them.
      return deriveKeyMaterial();
    }
    catch (GeneralSecurityException e)
    {
      throw new ProviderException(e);
    }
  }
  
  private SecretKey deriveKeyMaterial() throws GeneralSecurityException {
    byte[] masterSecret = paramSpec.getMasterSecret().getEncoded();

    byte[] clientRandom = paramSpec.getClientRandom();
    byte[] serverRandom = paramSpec.getServerRandom();
    
    SecretKeySpec macKeyClient = null;
    SecretKeySpec macKeyServer = null;
    SecretKeySpec encKeyClient = null;
    SecretKeySpec encKeyServer = null;
    IvParameterSpec ivClient = null;
    IvParameterSpec ivServer = null;
    
    int macBytesPerSide = paramSpec.getMacKeyLength();
    int encExpandedBytesPerSide = paramSpec.getExpandedCipherKeyLength();
    // A nonzero expanded length marks an exportable cipher: its short key is stretched later, and
    // its IVs are not taken from the key block.
    boolean isExportable = encExpandedBytesPerSide != 0;
    int encBytesPerSide = paramSpec.getCipherKeyLength();
    int ivBytesPerSide = paramSpec.getIvLength();
    
    // Each side needs its own MAC key, cipher key and, unless exportable, IV, hence the doubling;
    // with MAC 20, key 16 and IV 16 this gives (20+16+16)<<1 = 104 bytes.
    int requiredKeyBytes = (macBytesPerSide + encBytesPerSide + (isExportable ? 0 : ivBytesPerSide)) << 1;

    byte[] keyBlock = new byte[requiredKeyBytes];
    
    MessageDigest md5 = null;
    MessageDigest sha1 = null;
    
    String encryptionAlgorithm = paramSpec.getCipherName();
    if (protocolVersion >= 771) {
      // For key expansion the seed is the server random followed by the client random, the reverse
      // of the master-secret seed.
      byte[] seed = TlsPrfUtil.concat(serverRandom, clientRandom);
      keyBlock = TlsPrfUtil.tls12Prf(masterSecret, TlsPrfUtil.LABEL_KEY_EXPANSION, seed, requiredKeyBytes, paramSpec.getPRFHashAlg(), paramSpec.getPRFHashLength(), paramSpec.getPRFBlockSize());
    }
    else if ((protocolVersion >= 769) || (encryptionAlgorithm.toString().equals(strings[4])) || (encryptionAlgorithm.toString().equals(strings[9])))
    {
      // Versions 769 and 770, and the two cipher names checked above even at 768, use the TLS 1.0
      // PRF; the two digests stay in scope because the exportable 769 path below reuses them.
      md5 = MessageDigest.getInstance(strings[6]);
      sha1 = MessageDigest.getInstance(strings[3]);
      byte[] seed = TlsPrfUtil.concat(serverRandom, clientRandom);
      keyBlock = TlsPrfUtil.tls10PrfWithDigests(masterSecret, TlsPrfUtil.LABEL_KEY_EXPANSION, seed, requiredKeyBytes, md5, sha1);
    }
    else
    {
      // SSLv3 key block: MD5(secret + SHA1(salt + secret + randoms)) per 16-byte chunk
      md5 = MessageDigest.getInstance(strings[6]);
      sha1 = MessageDigest.getInstance(strings[3]);
      // The output is built 16 bytes per round, so 104 bytes take 7 rounds and the last round adds
      // only 8.
      byte[] value = new byte[requiredKeyBytes];
      
      int bytes = 0;
      int numberOfIterations = 0;
      int numberOfBytes = requiredKeyBytes;
      byte[] sha1Result = new byte[20];
      
      while (numberOfBytes > 0) {
        // Round n uses salt n, so SSL3_SALTS must hold at least as many salts as there are rounds.
        sha1.update(TlsPrfUtil.SSL3_SALTS[numberOfIterations]);
        sha1.update(masterSecret);
        sha1.update(serverRandom);
        sha1.update(clientRandom);
        sha1.digest(sha1Result, 0, 20);
        md5.update(masterSecret);
        md5.update(sha1Result);
        if (numberOfBytes >= 16) {
          // A full round digests straight into place at offset bytes*16.
          md5.digest(value, bytes << 4, 16);
        } else {
          // The last, partial round digests into the spare 20-byte buffer and copies only the
          // bytes still needed, so value is never written past its end.
          md5.digest(sha1Result, 0, 16);
          System.arraycopy(sha1Result, 0, value, bytes << 4, numberOfBytes);
        }
        numberOfBytes -= 16;
        bytes++;numberOfIterations++;
      }
      keyBlock = value;
    }
    int ptr = 0;
    byte[] tmp = null;
    
    // Cipher names that contain strings[8] get no MAC keys, so ptr stays 0 and the cipher keys
    // start at the front of the key block.
    if (!encryptionAlgorithm.toString().contains(strings[8])) {
      tmp = new byte[macBytesPerSide];
      System.arraycopy(keyBlock, ptr, tmp, 0, macBytesPerSide);
      ptr += macBytesPerSide;
      // SecretKeySpec copies its input, so reusing tmp for the server key leaves the client key
      // unchanged.
      macKeyClient = new SecretKeySpec(tmp, strings[5]);
      System.arraycopy(keyBlock, ptr, tmp, 0, macBytesPerSide);
      ptr += macBytesPerSide;
      macKeyServer = new SecretKeySpec(tmp, strings[5]);
      // A suite with MAC keys only ends here, returning just those two keys.
      if (encBytesPerSide == 0) {
        return new TlsKeyMaterialSpec(macKeyClient, macKeyServer);
      }
    }
    
    String encryptionAlgorithmString = paramSpec.getCipherAlgorithm();
    tmp = new byte[encBytesPerSide];
    // The client write key comes before the server write key in the block; for exportable suites
    // both are the short keys before expansion.
    System.arraycopy(keyBlock, ptr, tmp, 0, encBytesPerSide);
    ptr += encBytesPerSide;
    byte[] tmpResult = new byte[encBytesPerSide];
    System.arraycopy(keyBlock, ptr, tmpResult, 0, encBytesPerSide);
    
    ptr += encBytesPerSide;
    // Non-exportable keys are used exactly as sliced, and their IVs follow the cipher keys in the
    // block.
    if (!isExportable) {
      encKeyClient = new SecretKeySpec(tmp, encryptionAlgorithmString);
      encKeyServer = new SecretKeySpec(tmpResult, encryptionAlgorithmString);
      if (ivBytesPerSide != 0) {
        tmp = new byte[ivBytesPerSide];
        System.arraycopy(keyBlock, ptr, tmp, 0, ivBytesPerSide);
        ptr += ivBytesPerSide;
        ivClient = new IvParameterSpec(tmp);
        System.arraycopy(keyBlock, ptr, tmp, 0, ivBytesPerSide);
        ptr += ivBytesPerSide;
        ivServer = new IvParameterSpec(tmp);
      }
    }
    else if (protocolVersion >= 770)
    {
      // Exportable ciphers are refused for versions 770 and 771.
      throw new RuntimeException(strings[7]);
    }
    else if (protocolVersion == 769) {
      // For TLS 1.0 export, each short key goes through the TLS 1.0 PRF with its own side's label
      // and a client-first seed, giving encExpandedBytesPerSide bytes; md5 and sha1 are non-null
      // here because version 769 always takes the TLS 1.0 branch above.
      byte[] seed = TlsPrfUtil.concat(clientRandom, serverRandom);
      
      byte[] operand = TlsPrfUtil.tls10PrfWithDigests(tmp, TlsPrfUtil.LABEL_CLIENT_WRITE_KEY, seed, encExpandedBytesPerSide, md5, sha1);
      encKeyClient = new SecretKeySpec(operand, encryptionAlgorithmString);
      operand = TlsPrfUtil.tls10PrfWithDigests(tmpResult, TlsPrfUtil.LABEL_SERVER_WRITE_KEY, seed, encExpandedBytesPerSide, md5, sha1);
      encKeyServer = new SecretKeySpec(operand, encryptionAlgorithmString);
      
      if (ivBytesPerSide != 0) {
        tmp = new byte[ivBytesPerSide];
        // Both IVs come from one PRF call with no secret that yields 2*ivBytesPerSide bytes: the
        // first half is the client IV and the second half the server IV.
        operand = TlsPrfUtil.tls10PrfWithDigests(null, TlsPrfUtil.LABEL_IV_BLOCK, seed, ivBytesPerSide << 1, md5, sha1);
        
        System.arraycopy(operand, 0, tmp, 0, ivBytesPerSide);
        ivClient = new IvParameterSpec(tmp);
        System.arraycopy(operand, ivBytesPerSide, tmp, 0, ivBytesPerSide);
        ivServer = new IvParameterSpec(tmp);
      }
    }
    else
    {
      // For SSL 3.0 export, each side's key is the first bytes of md5 over its short key and the
      // randoms, client-first for the client and server-first for the server;
      // encExpandedBytesPerSide must not exceed that digest's length.
      byte[] tmp2 = new byte[encExpandedBytesPerSide];
      
      md5.update(tmp);
      md5.update(clientRandom);
      md5.update(serverRandom);
      System.arraycopy(md5.digest(), 0, tmp2, 0, encExpandedBytesPerSide);
      
      encKeyClient = new SecretKeySpec(tmp2, encryptionAlgorithmString);
      md5.update(tmpResult);
      md5.update(serverRandom);
      md5.update(clientRandom);
      System.arraycopy(md5.digest(), 0, tmp2, 0, encExpandedBytesPerSide);
      
      // tmp2 was refilled for the server key, and SecretKeySpec's copy keeps the client key
      // intact.
      encKeyServer = new SecretKeySpec(tmp2, encryptionAlgorithmString);
      
      if (ivBytesPerSide != 0) {
        tmp = new byte[ivBytesPerSide];
        // The IVs hash only the randoms, in the same side-dependent order, cut to ivBytesPerSide.
        md5.update(clientRandom);
        md5.update(serverRandom);
        System.arraycopy(md5.digest(), 0, tmp, 0, ivBytesPerSide);
        ivClient = new IvParameterSpec(tmp);
        md5.update(serverRandom);
        md5.update(clientRandom);
        System.arraycopy(md5.digest(), 0, tmp, 0, ivBytesPerSide);
        ivServer = new IvParameterSpec(tmp);
      }
    }
    
    // Parts that were not derived stay null; for example, both IVs are null when ivBytesPerSide is
    // 0, and both MAC keys are null in the strings[8] case.
    return new TlsKeyMaterialSpec(macKeyClient, macKeyServer, encKeyClient, ivClient, encKeyServer, ivServer);
  }
  
  // Decodes the XOR-masked string table.
  static
  {
    // Each loop pass decodes one entry by XORing every character with a mask picked by its
    // position mod 5; the first pass fills errorMessage, the next twelve fill values[0] through
    // values[11] in order, and state 10 ends the loop.
    String[] values = new String[12];
    String message = null;
    String text = "";
    int index = 0;
    int state = 11;
    decode:
    for (;;) {
      char[] chars = text.toCharArray();
      for (int pos = 0; chars.length > pos; pos++) {
        char ch = chars[pos];
        int mask;
        switch (pos % 5) {
        case 0:  mask = 7; break;
        case 1:  mask = 71; break;
        case 2:  mask = 85; break;
        case 3:  mask = 63; break;
        default: mask = 79;
        }
        chars[pos] = ((char)(ch ^ mask));
      }
      String decoded = new String(chars).intern();
      switch (state)
      {
      case 0: 
        values[index] = decoded;
        index = 2;
        state = 1;
        text = "";
        break;
      case 1: 
        values[index] = decoded;
        index = 3;
        state = 2;
        text = "";
        break;
      case 2: 
        values[index] = decoded;
        index = 4;
        state = 3;
        text = "";
        break;
      case 3: 
        values[index] = decoded;
        index = 5;
        state = 4;
        text = "";
        break;
      case 4: 
        values[index] = decoded;
        index = 6;
        state = 5;
        text = "";
        break;
      case 5: 
        values[index] = decoded;
        index = 7;
        state = 6;
        text = "";
        break;
      case 6: 
        values[index] = decoded;
        index = 8;
        state = 7;
        text = "";
        break;
      case 7: 
        values[index] = decoded;
        index = 9;
        state = 8;
        text = "";
        break;
      case 8: 
        values[index] = decoded;
        index = 10;
        state = 9;
        text = "";
        break;
      case 9: 
        values[index] = decoded;
        index = 11;
        state = 10;
        text = "";
        break;
      case 10: 
        values[index] = decoded;
        break decode;
      case 11: 
        message = decoded;
        state = -1;
        text = "";
        break;
      default: 
        values[index] = decoded;
        index = 1;
        state = 0;
        text = "";
      }
    }
    errorMessage = message;
    strings = values;
  }
}
