/*
 * Builds the premaster secret for TLS RSA key exchange as a key-generator provider. Only the init
 * taking a TlsRsaPremasterSecretParameterSpec is accepted, and engineGenerateKey must come after
 * it. The key wraps the encoded secret the spec supplies, or else a fresh 48-byte random value
 * whose first two bytes carry the version from the spec.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator
  extends KeyGeneratorSpi
{
  /**
   * Message used by each init overload that throws, including the one given a spec of the wrong
   * type.
   */
  private static final String errorMessage;
  /**
   * Index 0 is the not-initialised message, 1 the key algorithm name, 2 the refused-constructor
   * message.
   */
  private static final String[] decodedStrings;
  
  static
  {
    errorMessage = decode("");
    String[] arrayOfString = new String[3];
    arrayOfString[0] = decode("");
    arrayOfString[1] = decode("");
    arrayOfString[2] = decode("");
    decodedStrings = arrayOfString;
  }
  
  // Strings are kept XOR-masked and unmasked when the class is loaded.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 12;
        break;
      case 1:
        key = 47;
        break;
      case 2:
        key = 84;
        break;
      case 3:
        key = 1;
        break;
      default:
        key = 111;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars).intern();
  }
  
  private java.security.SecureRandom random;
  private TlsRsaPremasterSecretParameterSpec premasterSpec;
  
  public TlsRsaPremasterSecretGenerator()
  {
    // Construction fails with SecurityException unless IBMJCE.isAllowed accepts this class.
    if (!IBMJCE.isAllowed(getClass())) {
      throw new SecurityException(decodedStrings[2]);
    }
  }
  
  @Override
  protected void engineInit(java.security.SecureRandom paramSecureRandom)
  {
    // Refused because it would leave no spec set, and engineGenerateKey needs one.
    throw new InvalidParameterException(errorMessage);
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, java.security.SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    if (!(paramAlgorithmParameterSpec instanceof TlsRsaPremasterSecretParameterSpec)) {
      throw new InvalidAlgorithmParameterException(errorMessage);
    }
    this.premasterSpec = ((TlsRsaPremasterSecretParameterSpec)paramAlgorithmParameterSpec);
    // A null random is kept; engineGenerateKey then creates a SecureRandom when it first needs
    // one.
    this.random = paramSecureRandom;
  }
  
  @Override
  protected void engineInit(int paramInt, java.security.SecureRandom paramSecureRandom)
  {
    throw new InvalidParameterException(errorMessage);
  }
  
  @Override
  protected SecretKey engineGenerateKey()
  {
    if (this.premasterSpec == null) {
      throw new IllegalStateException(decodedStrings[0]);
    }
    // A supplied encoded secret is returned unchanged and the random source is never touched.
    byte[] encodedSecret = this.premasterSpec.getEncodedSecret();
    byte[] arrayOfByte = encodedSecret;
    if (encodedSecret == null)
    {
      if (this.random == null) {
        this.random = new java.security.SecureRandom();
      }
      // Two version bytes overwrite the first of 48 random bytes; with major 3 and minor 1 the
      // secret starts 0x03 0x01, and the byte casts keep only the low 8 bits.
      arrayOfByte = new byte[48];
      this.random.nextBytes(arrayOfByte);
      arrayOfByte[0] = ((byte)this.premasterSpec.getMajorVersion());
      arrayOfByte[1] = ((byte)this.premasterSpec.getMinorVersion());
    }
    return new SecretKeySpec(arrayOfByte, decodedStrings[1]);
  }
}
