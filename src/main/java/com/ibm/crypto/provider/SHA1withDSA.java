/*
 * Implements DSA signing and verification as a SignatureSpi. Data passed to engineUpdate goes into
 * a MessageDigest, and engineSign or engineVerify consumes the resulting hash. engineInitSign or
 * engineInitVerify must run first: each copies p, q and g from the key's DSAParams into shared
 * fields, computes the byte length of q, resets the digest and records the mode in state. Signing
 * draws a random nonce, computes r and s, and encodes them as a DER SEQUENCE of two INTEGERs;
 * verification parses the same layout and recomputes r. Message strings, the default digest name
 * and the state names come from a static block that XOR-decodes character arrays.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA extends SignatureSpi
{
  /**
   * Takes the digest algorithm from digestAlgorithm and the provider name from encodedStrings[0],
   * both set by the static initializer; getInstance throws if either is not registered.
   */
  public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(digestAlgorithm, encodedStrings[0]);
  }

  /**
   * Lets subclasses choose a different digest while reusing the DSA arithmetic; signWithRandom and
   * engineVerify cut any hash longer than q down to q's byte length.
   */
  protected SHA1withDSA(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(algorithm, encodedStrings[0]);
  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    // A null key also fails this check, so the message is built with the string form of null.
    if (!(privateKey instanceof DSAPrivateKey)) {
      throw new InvalidKeyException(encodedStrings[9] + privateKey);
    }
    // Only toString reads state; signing and verifying do not consult it.
    this.state = STATE_SIGN;
    DSAPrivateKey dsaPrivateKey = (DSAPrivateKey)privateKey;
    this.privateValue = dsaPrivateKey.getX();

    this.params = dsaPrivateKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(encodedStrings[6]);
    }
    this.prime = this.params.getP();
    this.subgroupOrder = this.params.getQ();
    this.generator = this.params.getG();

    // Rounds q's bit length up to whole bytes: a 160-bit q gives ceil(20.0) = 20, and a 161-bit q
    // gives ceil(20.125) = 21.
    this.qByteLength = (new Double(Math.ceil(this.subgroupOrder.bitLength() / 8.0F))).intValue();
    // Discards anything hashed before this init, so the signature covers only bytes passed to
    // engineUpdate afterwards.
    this.digest.reset();
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof DSAPublicKey)) {
      throw new InvalidKeyException(encodedStrings[7] + publicKey);
    }
    this.state = STATE_VERIFY;
    DSAPublicKey dsaPublicKey = (DSAPublicKey)publicKey;
    this.publicValue = dsaPublicKey.getY();

    this.params = dsaPublicKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(encodedStrings[6]);
    }
    this.prime = this.params.getP();
    this.subgroupOrder = this.params.getQ();
    this.generator = this.params.getG();

    // Same rounding as in engineInitSign, here applied to the verifying key's q.
    this.qByteLength = (new Double(Math.ceil(this.subgroupOrder.bitLength() / 8.0F))).intValue();
    this.digest.reset();
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  // Extended Euclidean algorithm: returns value^-1 mod modulus.
  private BigInteger modInverse(BigInteger value, BigInteger modulus) {
    // The two coefficients track the multiplier of value in each remainder, so when the remainder
    // reaches zero previousCoefficient times value is congruent to the last nonzero remainder;
    // value must be nonzero, because it is the first divisor.
    BigInteger previousCoefficient = BigInteger.ZERO;
    BigInteger currentCoefficient = BigInteger.ONE;

    BigInteger previousRemainder = modulus;
    BigInteger currentRemainder = value;

    // Example with value 3 and modulus 7: quotients 2 then 3 give remainders 1 then 0 and
    // coefficients -2 then 7, so the result is -2 mod 7 = 5, and 3 * 5 = 15 ≡ 1.
    do {
      BigInteger quotient = previousRemainder.divide(currentRemainder);
      BigInteger oldRemainder = currentRemainder;
      currentRemainder = previousRemainder.subtract(quotient.multiply(oldRemainder));
      previousRemainder = oldRemainder;

      BigInteger oldCoefficient = currentCoefficient;
      currentCoefficient = previousCoefficient.subtract(quotient.multiply(oldCoefficient));
      previousCoefficient = oldCoefficient;
    } while (currentRemainder.compareTo(BigInteger.ZERO) > 0);
    // mod maps a negative coefficient into the range [0, modulus).
    return previousCoefficient.mod(modulus);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    // A fresh SecureRandom supplies each signature's nonce; callers that need their own source can
    // call signWithRandom directly.
    return signWithRandom(new SecureRandom());
  }

  protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
    // digest() returns the hash and also resets the MessageDigest, so the next signature starts
    // from empty input.
    byte[] hash = this.digest.digest();
    // Keeps the leftmost qByteLength bytes when the hash is longer than q; for example, a 32-byte
    // hash with a 20-byte q keeps bytes 0 to 19. A hash no longer than q is used whole.
    if (this.qByteLength < hash.length) {
      byte[] truncatedHash = new byte[this.qByteLength];
      System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
      hash = truncatedHash;
    }

    // Rejection sampling: each draw takes bitLength random bits, so the nonce lies in [0,
    // 2^bitLength), and draws repeat until 1 < nonce < q. The loop exits only through the return
    // or the exception.
    while (true) {
      int bitLength = this.subgroupOrder.bitLength();
      BigInteger nonce = new BigInteger(bitLength, random);

      if (nonce.compareTo(this.subgroupOrder) < 0 && nonce
        .compareTo(BigInteger.ONE) > 0) {

        BigInteger nonceInverse = modInverse(nonce, this.subgroupOrder);
        // r = (g^k mod p) mod q, where k is the nonce.
        BigInteger r = this.generator
          .modPow(nonce, this.prime)
          .mod(this.subgroupOrder);
        // s = k^-1 (H + x r) mod q, where H is the hash read as an unsigned big-endian integer
        // because the signum is 1.
        BigInteger s = (new BigInteger(1, hash))
          .add(this.privateValue.multiply(r))
          .multiply(nonceInverse).mod(this.subgroupOrder);

        BigInteger[] signatureValues = new BigInteger[2];
        signatureValues[0] = r;
        signatureValues[1] = s;
        try {
          // Writes r and then s as INTEGERs and wraps the pair in a SEQUENCE, which is the layout
          // engineVerify parses back; 100 is only the initial buffer size.
          DerOutputStream derOutputStream = new DerOutputStream(100);
          derOutputStream.putInteger(signatureValues[0]);
          derOutputStream.putInteger(signatureValues[1]);
          return (new DerValue(DerValue.tag_Sequence, derOutputStream
              .toByteArray())).toByteArray();
        } catch (IOException ioException) {
          // The IOException detail is not passed on; only the fixed message is.
          throw new SignatureException(encodedStrings[10]);
        }
      }
    }
  }

  @Override
  protected void engineUpdate(byte input) throws SignatureException {
    // Bytes go straight into the digest with no buffering here, so anything fed before an init is
    // discarded when that init resets the digest.
    this.digest.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
    this.digest.update(input, offset, length);
  }

  @Override
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    BigInteger r, s;
    try {
      DerInputStream derInputStream = new DerInputStream(signature);
      // The input must be a SEQUENCE holding r and then s as INTEGERs; any DER parsing error
      // becomes a SignatureException.
      DerValue[] sequence = derInputStream.getSequence(2);
      r = sequence[0].getInteger();
      s = sequence[1].getInteger();
    } catch (IOException ioException) {
      throw new SignatureException(encodedStrings[8] + ioException);
    }
    // The hash is taken before the range checks, so the digest is reset even when verification
    // returns false early.
    byte[] hash = this.digest.digest();
    // r and s must each lie in [1, q-1]; values outside that range are rejected before any modular
    // arithmetic, which also keeps s invertible below.
    if (r.compareTo(BigInteger.ZERO) <= 0) return false;

    if (s.compareTo(BigInteger.ZERO) <= 0) return false;

    if (r.compareTo(this.subgroupOrder) >= 0) return false;

    if (s.compareTo(this.subgroupOrder) >= 0) return false;

    // Uses the same leftmost-byte truncation as signWithRandom, so both sides reduce the hash
    // identically.
    if (this.qByteLength < hash.length) {
      byte[] truncatedHash = new byte[this.qByteLength];
      System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
      hash = truncatedHash;
    }

    BigInteger hashValue = new BigInteger(1, hash);

    // With w = s^-1 mod q, u1 = H w mod q and u2 = r w mod q; this uses BigInteger.modInverse
    // rather than the local helper.
    BigInteger sInverse = s.modInverse(this.subgroupOrder);
    BigInteger u1 = hashValue.multiply(sInverse)
      .mod(this.subgroupOrder);
    BigInteger u2 = r.multiply(sInverse).mod(this.subgroupOrder);

    // v = ((g^u1 * y^u2) mod p) mod q, where the product of the two modPow results is reduced by p
    // before the reduction by q.
    BigInteger v = this.generator.modPow(u1, this.prime);
    v = v.multiply(this.publicValue
        .modPow(u2, this.prime));
    v = v.mod(this.prime).mod(this.subgroupOrder);

    // The signature is valid exactly when v equals r.
    return (v.compareTo(r) == 0);
  }

  @Override
  public String toString() {
    // Prints the mode name from stateNames, indexed by state 0, 1 or 2, and once initialized also
    // p, q and g in hexadecimal, each after label strings from encodedStrings.
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append(encodedStrings[5]);
    stringBuffer.append(stateNames[this.state]);
    stringBuffer.append(')');
    // Before any init the domain fields are still null, so output stops after the mode.
    if (this.state == STATE_NONE) {
      return stringBuffer.toString();
    }
    stringBuffer.append(encodedStrings[3]);
    stringBuffer.append(encodedStrings[1]);
    stringBuffer.append(this.prime.toString(16));
    stringBuffer.append(encodedStrings[3]);
    stringBuffer.append(encodedStrings[2]);
    stringBuffer.append(this.subgroupOrder.toString(16));
    stringBuffer.append(encodedStrings[3]);
    stringBuffer.append(encodedStrings[4]);
    stringBuffer.append(this.generator.toString(16));
    stringBuffer.append("\n");
    return stringBuffer.toString();
  }

  /**
   * These values index stateNames and are set by the init methods.
   */
  private static final int STATE_NONE = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  private int state = STATE_NONE;

  /**
   * Protected, so subclasses created through the String constructor use the same field.
   */
  protected MessageDigest digest;
  /**
   * Byte length of q, which caps the number of hash bytes used in signing and verifying.
   */
  private int qByteLength;
  private BigInteger publicValue;
  private BigInteger privateValue;
  private BigInteger prime;
  private BigInteger subgroupOrder;
  private BigInteger generator;
  private DSAParams params;

  /**
   * Set once by the static initializer and read by the no-argument constructor.
   */
  protected static String digestAlgorithm;

  private static final String[] encodedStrings;

  private static final String[] stateNames;

  /**
   * A single-character input gets an extra XOR with 0x33 on that character before xorDecode runs;
   * longer input passes through unchanged.
   */
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2)
      chars[0] = (char)(chars[0] ^ 0x33);
    return chars;
  }

  // XORs the characters with a repeating five-value key.
  private static String xorDecode(char[] chars) {
    // Each character is XORed with the key chosen by its index mod 5, and XOR undoes itself, so
    // the same pass reverses an encoding made with this key; the result is interned.
    int length = chars.length;

    for (int index = 0; length > index; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 65;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 6;
          break;
        case 3:
          key = 108;
          break;
        default:
          key = 51; break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return (new String(chars)).intern();
  }

  static {
    // Decodes every string once at class load, before any constructor runs, so constructors,
    // exception messages and toString can all rely on these arrays being filled.
    String[] strings = new String[11];
    strings[0] = xorDecode(toXorChars(""));
    strings[1] = xorDecode(toXorChars(""));
    strings[2] = xorDecode(toXorChars(""));
    strings[3] = xorDecode(toXorChars(""));
    strings[4] = xorDecode(toXorChars(""));
    strings[5] = xorDecode(toXorChars(""));
    strings[6] = xorDecode(toXorChars(""));
    strings[7] = xorDecode(toXorChars(""));
    strings[8] = xorDecode(toXorChars(""));
    strings[9] = xorDecode(toXorChars(""));
    strings[10] = xorDecode(toXorChars(""));
    encodedStrings = strings;

    digestAlgorithm = xorDecode(toXorChars(""));

    strings = new String[3];
    strings[0] = xorDecode(toXorChars(""));
    strings[1] = xorDecode(toXorChars(""));
    strings[2] = xorDecode(toXorChars(""));
    stateNames = strings;
  }
}
