/*
 * Derives the 48-byte master secret from a premaster secret and the client and server randoms,
 * returning it as a key object that also carries a version read from the premaster. engineInit
 * must run first. It checks the premaster's format, accepting a PKCS#11 key only when its raw
 * bytes can be extracted, flags that case, and checks the protocol version. engineGenerateKey then
 * picks the SSLv3 digest chain, the TLS 1.0 PRF or the TLS 1.2 PRF according to the version and
 * the cipher name.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator
  extends KeyGeneratorSpi
{
  private static final String errorMessage;
  private TlsMasterSecretParameterSpec paramSpec;
  /**
   * Holds (major << 8) | minor, which engineInit keeps within 768..771.
   */
  private int protocolVersion;
  /**
   * Set when init accepted a PKCS#11 premaster by extracting its encoding; it tells
   * engineGenerateKey to extract that encoding again.
   */
  private boolean pkcs11Converted = false;
  private static final String[] strings;
  
  public TlsMasterSecretGenerator() {
    if (!IBMJCE.isAllowed(getClass())) {
      // Construction fails unless the provider's isAllowed check admits this class.
      throw new SecurityException(strings[3]);
    }
  }
  
  @Override
  protected void engineInit(SecureRandom random) {
    // Only init with a spec is supported.
    throw new InvalidParameterException(errorMessage);
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof TlsMasterSecretParameterSpec)) {
      throw new InvalidAlgorithmParameterException(errorMessage);
    }
    paramSpec = ((TlsMasterSecretParameterSpec)params);
    // A premaster in any other format is accepted only if it is a PKCS11SecretKey.
    if (!strings[2].equals(paramSpec.getPremasterSecret().getFormat()))
    {
      // A PKCS#11 key is accepted only if its raw encoding can be extracted
      SecretKey sk = paramSpec.getPremasterSecret();
      if ((sk instanceof PKCS11SecretKey))
      {
        try
        {
          // Any failure while copying the encoding, including one from getEncoded, is reported as
          // the same InvalidAlgorithmParameterException.
          SecretKeySpec rawsk = new SecretKeySpec(sk.getEncoded(), sk.getAlgorithm());
          if (!strings[2].equals(rawsk.getFormat()))
          {
            throw new InvalidAlgorithmParameterException(strings[1]);
          }
          pkcs11Converted = true;
        } catch (Exception e) {
          throw new InvalidAlgorithmParameterException(strings[1]);
        }
      } else {
        throw new InvalidAlgorithmParameterException(strings[1]);
      }
    }
    
    // For example, version 3.0 gives 768 and version 3.3 gives 771.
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
      // A successful engineInit is required first.
      throw new IllegalStateException(strings[5]);
    }
    
    SecretKey premasterSecret = paramSpec.getPremasterSecret();
    
    if ((pkcs11Converted) && ((premasterSecret instanceof PKCS11SecretKey))) {
      try {
        // If extraction fails here, the original key object is used as it is.
        premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
      }
      catch (Exception ignored) {}
    }
    
    byte[] encodedValue = premasterSecret.getEncoded();
    int majorVersion = -1;
    int minorVersion = -1;
    
    // When the premaster's algorithm equals strings[7], its first two bytes hold the major and
    // minor version, masked with 0xFF so each reads as 0..255; otherwise both stay -1.
    if (premasterSecret.getAlgorithm().equals(strings[7])) {
      majorVersion = encodedValue[0] & 0xFF;
      minorVersion = encodedValue[1] & 0xFF;
    }
    
    try
    {
      byte[] clientRandom = paramSpec.getClientRandom();
      byte[] serverRandom = paramSpec.getServerRandom();
      String cipherName = paramSpec.getCipherName();
      byte[] value = null;
      byte[] seed;
      // Only version 768 without either of the listed cipher names takes the SSLv3 path; every
      // other case uses a PRF.
      if ((protocolVersion < 769) && (!cipherName.toString().equals(strings[4])) && (!cipherName.toString().equals(strings[9])))
      {
        // SSLv3 master secret: three MD5(secret + SHA1(salt + secret + randoms)) blocks
        value = new byte[48];
        MessageDigest outerMd = MessageDigest.getInstance(strings[8]);
        MessageDigest innerMd = MessageDigest.getInstance(strings[6]);
        byte[] sha1Result = new byte[20];
        
        // Three rounds of 16 bytes each fill the 48-byte value exactly, with round i using salt i
        // and writing at offset i*16.
        for (int i = 0; i < 3; i++) {
          innerMd.update(TlsPrfUtil.SSL3_SALTS[i]);
          innerMd.update(encodedValue);
          innerMd.update(clientRandom);
          innerMd.update(serverRandom);
          innerMd.digest(sha1Result, 0, 20);
          
          outerMd.update(encodedValue);
          outerMd.update(sha1Result);
          outerMd.digest(value, i << 4, 16);
        }
      }
      else
      {
        // The seed is the client random followed by the server random, unlike the server-first
        // seed used for key expansion.
        seed = TlsPrfUtil.concat(clientRandom, serverRandom);
        if (protocolVersion >= 771) {
          // The TLS 1.2 PRF uses the hash algorithm, output length and block size given in the
          // spec.
          value = TlsPrfUtil.tls12Prf(encodedValue, TlsPrfUtil.LABEL_MASTER_SECRET, seed, 48, paramSpec.getPRFHashAlg(), paramSpec.getPRFHashLength(), paramSpec.getPRFBlockSize());
        }
        else
        {
          value = TlsPrfUtil.tls10Prf(encodedValue, TlsPrfUtil.LABEL_MASTER_SECRET, seed, 48);
        }
      }
      
      // The version fields stay -1 unless they were read from the premaster above.
      return new TlsMasterSecretGenerator$TlsMasterSecretKey(value, majorVersion, minorVersion);
    } catch (NoSuchAlgorithmException e) {
      // Checked digest exceptions are rethrown as ProviderException, since this override cannot
      // declare them.
      throw new ProviderException(e);
    } catch (DigestException e) {
      throw new ProviderException(e);
    }
  }
  
  // Decodes the XOR-masked string table.
  static
  {
    // The first pass fills errorMessage, the next ten fill values[0] through values[9] in order,
    // and state 8 ends the loop; the masks cycle by position mod 5.
    String[] values = new String[10];
    String message = null;
    String text = "";
    int index = 0;
    int state = 9;
    decode:
    for (;;) {
      char[] chars = text.toCharArray();
      for (int pos = 0; chars.length > pos; pos++) {
        char ch = chars[pos];
        int mask;
        switch (pos % 5) {
        case 0:  mask = 60; break;
        case 1:  mask = 79; break;
        case 2:  mask = 33; break;
        case 3:  mask = 20; break;
        default: mask = 30;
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
        break decode;
      case 9: 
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
