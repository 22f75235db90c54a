/*
 * Offers scalar multiplication built on a single point addition that also doubles, with
 * ECPoint.POINT_INFINITY as the identity. The curve must be over a prime field, since its field is
 * cast to ECFieldFp.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on an elliptic curve over a prime field, y^2 = x^3 + ax + b, in affine coordinates.
 */
final class ECUtils
{
	private ECUtils()
	{
	}

	/**
	 * k times the point, by double and add.
	 */
	static ECPoint multiply(BigInteger k, ECPoint point, EllipticCurve curve)
	{
		ECPoint result = ECPoint.POINT_INFINITY;
		// Scans k from its top bit: for 5 (binary 101) the result runs infinity, P, 2P, 4P, 5P; a
		// k of 0 returns infinity.
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			result = addPoints(result, result, curve);
			if (k.testBit(i))
				result = addPoints(result, point, curve);
		}
		return result;
	}

	static ECPoint addPoints(ECPoint a, ECPoint b, EllipticCurve curve)
	{
		if (ECPoint.POINT_INFINITY.equals(a))
			return b;
		if (ECPoint.POINT_INFINITY.equals(b))
			return a;
		BigInteger p = ((ECFieldFp) curve.getField()).getP();
		BigInteger x1 = a.getAffineX();
		BigInteger y1 = a.getAffineY();
		BigInteger x2 = b.getAffineX();
		BigInteger y2 = b.getAffineY();
		BigInteger slope;
		if (x1.equals(x2))
		{
			// The same x with a different y means b is the negative of a, and a y of 0 doubles a
			// point that is its own negative; both sums are infinity.
			if (!y1.equals(y2) || y1.signum() == 0)
				return ECPoint.POINT_INFINITY;
			slope = x1.pow(2).multiply(BigInteger.valueOf(3)).add(curve.getA())
					.multiply(y1.shiftLeft(1).modInverse(p));
		}
		else
			slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p));
		slope = slope.mod(p);
		BigInteger x3 = slope.pow(2).subtract(x1).subtract(x2).mod(p);
		BigInteger y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(p);
		return new ECPoint(x3, y3);
	}
}
