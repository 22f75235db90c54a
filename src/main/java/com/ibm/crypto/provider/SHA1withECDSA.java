/*
 * Implements ECDSA signing and verification as a SignatureSpi, using ECUtils for point arithmetic.
 * engineUpdate feeds a MessageDigest, and engineSign or engineVerify consumes its hash. An init
 * method must run first: it stores the curve, generator, order, cofactor and field size from the
 * key's ECParameterSpec and resets the digest. Signing picks a nonce k, takes r from the
 * x-coordinate of k·G and s from k^-1 (H + d r), and writes both as a DER SEQUENCE of two INTEGERs
 * that verification reads back. A value set through engineSetParameter can fix the nonce for the
 * next signature.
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA extends SignatureSpi
{
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The digest algorithm and the provider name are entries 0 and 1 of the strings decoded in the
    // static block.
    this.digest = MessageDigest.getInstance(encodedStrings[0], encodedStrings[1]);
  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof ECPrivateKey)) {
      // A null key also fails this check, so the message then ends with the string form of null.
      throw new InvalidKeyException(encodedStrings[4] + privateKey);
    }

    this.state = STATE_SIGN;
    ECPrivateKey ecPrivateKey = (ECPrivateKey)privateKey;
    this.privateScalar = ecPrivateKey.getS();

    this.params = ecPrivateKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(encodedStrings[3]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    // fieldSize is the bit size of the curve's field; it sets how many random bits each nonce draw
    // takes and whether the hash is truncated.
    this.fieldSize = this.curve.getField().getFieldSize();

    // Discards anything hashed before this init.
    this.digest.reset();
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof ECPublicKey)) {
      throw new InvalidKeyException(encodedStrings[6] + publicKey);
    }

    this.state = STATE_VERIFY;
    ECPublicKey ecPublicKey = (ECPublicKey)publicKey;
    this.publicPoint = ecPublicKey.getW();

    this.params = ecPublicKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(encodedStrings[3]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();

    // Resets the digest, so verification covers only bytes fed after this call.
    this.digest.reset();
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    // Only the one recognized parameter name is accepted: null clears the preset nonce, a String
    // is parsed as a decimal BigInteger, and a parse error is wrapped in
    // UnsupportedOperationException. Any other name or value type falls through to the final
    // throw.
    if ("".equals(param)) {
      if (value == null) {
        this.presetNonce = null;
        return;
      }
      if (value instanceof String) {
        try {
          this.presetNonce = new BigInteger((String)value);
          return;
        } catch (Exception exception) {
          throw new UnsupportedOperationException(exception);
        }
      }
    }

    throw new UnsupportedOperationException();
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    return signWithRandom(new SecureRandom());
  }

  protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
    // digest() returns the hash and resets the MessageDigest for the next message.
    byte[] hash = this.digest.digest();
    BigInteger nonce;
    if (this.presetNonce == null) {
      while (true) {
        // Draws fieldSize random bits and retries until 1 < k < order, so the draw count grows
        // when the order is much smaller than 2^fieldSize.
        nonce = new BigInteger(this.fieldSize, random);
        if (nonce.compareTo(this.order) < 0 && nonce
          .compareTo(BigInteger.ONE) > 0) {
          break;
        }
      }

    } else {
      // Nonce supplied through engineSetParameter, for this signature only.
      nonce = this.presetNonce;
      this.presetNonce = null;
    }

    // R = k·G, and r is R's affine x-coordinate reduced mod the order.
    ECPoint noncePoint = ECUtils.multiply(nonce, this.generator, this.curve);
    BigInteger r = noncePoint.getAffineX().mod(this.order);
    // A hash with more bits than the field keeps only its leading fieldSize/8 bytes, except on
    // 128- and 112-bit fields, where it is used whole; for example, a 32-byte hash on a 192-bit
    // field keeps its first 24 bytes.
    if (hash.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      byte[] truncatedHash = new byte[this.fieldSize >> 3];
      System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
      hash = truncatedHash;
    }

    BigInteger hashValue = new BigInteger(1, hash);
    // s = k^-1 (H + r d) mod order, where H is the hash read as an unsigned big-endian integer.
    BigInteger s = hashValue.add(r.multiply(this.privateScalar));
    s = modInverse(nonce, this.order).multiply(s);
    s = s.mod(this.order);

    BigInteger[] signatureValues = new BigInteger[2];
    signatureValues[0] = r;
    signatureValues[1] = s;
    // Writes the same SEQUENCE of r and then s that engineVerify parses.
    try {
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(signatureValues[0]);
      derOutputStream.putInteger(signatureValues[1]);
      return (new DerValue(DerValue.tag_Sequence, derOutputStream
          .toByteArray())).toByteArray();
    } catch (IOException ioException) {
      throw new SignatureException(encodedStrings[5]);
    }
  }

  @Override
  protected void engineUpdate(byte input) throws SignatureException {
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
      // Expects a SEQUENCE of two INTEGERs, r and then s; any DER parsing error becomes a
      // SignatureException.
      DerValue[] sequence = derInputStream.getSequence(2);
      r = sequence[0].getInteger();
      s = sequence[1].getInteger();
    } catch (IOException ioException) {
      throw new SignatureException(encodedStrings[2] + ioException);
    }
    // Hashing before the range checks resets the digest even when the method returns false early.
    byte[] hash = this.digest.digest();
    // r and s must each lie in [1, order-1].
    if (r.compareTo(BigInteger.ZERO) <= 0) return false;

    if (s.compareTo(BigInteger.ZERO) <= 0) return false;

    if (r.compareTo(this.order) >= 0) return false;

    if (s.compareTo(this.order) >= 0) return false;

    BigInteger hashValue = new BigInteger(1, hash);

    // Drops the extra low-order bytes by shifting, which matches keeping the leading fieldSize/8
    // bytes in signWithRandom: a 32-byte hash on a 192-bit field shifts right by (32 - 24) * 8 =
    // 64 bits, leaving the top 192.
    if (hash.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      hashValue = hashValue.shiftRight((hash.length - (this.fieldSize >> 3)) << 3);
    }

    // With w = s^-1 mod order, u1 = H w and u2 = r w, both reduced mod the order; the inverse is
    // computed twice by the local helper.
    BigInteger u1 = hashValue.multiply(modInverse(s, this.order))
      .mod(this.order);

    BigInteger u2 = r.multiply(modInverse(s, this.order))
      .mod(this.order);

    // Computes u1·G + u2·Q; the signature is valid when the affine x of the sum, reduced mod the
    // order, equals r.
    ECPoint generatorPart = ECUtils.multiply(u1, this.generator, this.curve);
    ECPoint publicPart = ECUtils.multiply(u2, this.publicPoint, this.curve);
    ECPoint sum = ECUtils.addPoints(generatorPart, publicPart, this.curve);

    BigInteger x = sum.getAffineX();

    return (x.mod(this.order).compareTo(r) == 0);
  }

  // Extended Euclidean algorithm: returns value^-1 mod modulus.
  private BigInteger modInverse(BigInteger value, BigInteger modulus) {
    // Example with value 4 and modulus 9: quotients 2 then 4 give remainders 1 then 0 and
    // coefficients -2 then 9, so the result is -2 mod 9 = 7, and 4 * 7 = 28 ≡ 1. value must be
    // nonzero, because it is the first divisor.
    BigInteger previousCoefficient = BigInteger.ZERO;
    BigInteger currentCoefficient = BigInteger.ONE;

    BigInteger previousRemainder = modulus;
    BigInteger currentRemainder = value;

    do {
      BigInteger quotient = previousRemainder.divide(currentRemainder);
      BigInteger oldRemainder = currentRemainder;
      currentRemainder = previousRemainder.subtract(quotient.multiply(oldRemainder));
      previousRemainder = oldRemainder;

      BigInteger oldCoefficient = currentCoefficient;
      currentCoefficient = previousCoefficient.subtract(quotient.multiply(oldCoefficient));
      previousCoefficient = oldCoefficient;
    } while (currentRemainder.compareTo(BigInteger.ZERO) > 0);
    // mod moves a negative coefficient into [0, modulus).
    return previousCoefficient.mod(modulus);
  }

  private static final int STATE_NONE = 0;

  private static final int STATE_SIGN = 1;

  private static final int STATE_VERIFY = 2;

  private int state = STATE_NONE;

  private MessageDigest digest;

  private ECParameterSpec params;

  private EllipticCurve curve;

  private ECPoint generator;

  private BigInteger order;

  private int cofactor;

  private int fieldSize;

  private BigInteger privateScalar;

  private ECPoint publicPoint;

  /**
   * Holds a nonce between engineSetParameter and the next signWithRandom; null means a random
   * nonce is drawn.
   */
  private BigInteger presetNonce;

  private static final String[] encodedStrings;

  static {
    // Fills encodedStrings once at class load, before any constructor runs; entries 0 and 1 feed
    // MessageDigest.getInstance and the rest serve as exception message prefixes.
    String[] strings = new String[7];
    for (int index = 0; index < strings.length; index++) {
      char[] chars = "".toCharArray();
      // XORs the characters with a repeating five-value key.
      for (int position = 0; position < chars.length; position++) {
        int key;
        switch (position % 5) {
          case 0:
            key = 12;
            break;
          case 1:
            key = 83;
            break;
          case 2:
            key = 48;
            break;
          case 3:
            key = 115;
            break;
          default:
            key = 114; break;
        }
        chars[position] = (char)(chars[position] ^ key);
      }
      // Interning lets equal decoded strings share one instance.
      strings[index] = (new String(chars)).intern();
    }
    encodedStrings = strings;
  }
}
