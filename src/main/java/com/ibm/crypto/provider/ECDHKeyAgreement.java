/*
 * Performs elliptic-curve Diffie-Hellman key agreement over prime or binary fields. engineInit
 * records the local private scalar and the domain parameters. engineDoPhase checks that the peer's
 * public point uses the same parameters and lies on the curve. engineGenerateSecret multiplies
 * that point by the scalar and returns its affine x-coordinate as a fixed-width big-endian byte
 * string. The phaseDone flag enforces the order init, then doPhase with lastPhase true, then one
 * secret call; each secret call clears it, so another doPhase is needed before the next secret.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi implements CipherMode
{
    /**
     * Set when doPhase accepts a final-phase key, and cleared by each secret call and by
     * engineInit; the secret methods reject calls while it is false.
     */
    private boolean phaseDone = false;
    private ECParameterSpec spec;
    private EllipticCurve curve = null;
    private ECPoint generator = null;
    private BigInteger order = null;
    /**
     * Stays 1 unless the parameters supply another value; any value other than 1 turns on the
     * subgroup check in engineDoPhase.
     */
    private int cofactor = 1;
    /**
     * Private scalar taken from the key in engineInit; it is multiplied with publicPoint for both
     * intermediate keys and the final secret.
     */
    private BigInteger privateValue;
    /**
     * Peer point accepted by the most recent engineDoPhase.
     */
    private ECPoint publicPoint;

    public ECDHKeyAgreement()
    {
        // Construction fails with SecurityException when IBMJCE.isAllowed returns false for this
        // class.
        if( !IBMJCE.isAllowed( this.getClass() ) )
            throw new SecurityException( strings[17] );
    }

    protected Key engineDoPhase( Key key, boolean lastPhase ) throws InvalidKeyException, IllegalStateException {
        if( !( key instanceof java.security.interfaces.ECPublicKey ) )
            throw new InvalidKeyException( strings[16] );
        java.security.interfaces.ECPublicKey publicKey = ( java.security.interfaces.ECPublicKey )key;
        // Init must have succeeded first, because the peer's parameters are compared against these
        // fields.
        if( curve == null || generator ==null || order == null )
            throw new IllegalStateException( strings[14] );

        EllipticCurve tcurve = publicKey.getParams().getCurve();
        ECPoint tgen = publicKey.getParams().getGenerator();
        BigInteger tord = publicKey.getParams().getOrder();
        int tcof = publicKey.getParams().getCofactor();

        /*
         * Curve, generator, order, and cofactor for the public key must be matching
         * those configured at the initialization time of this KeyAgreement object for
         * the private key.
         */
        if( tcurve != null && !curve.equals( tcurve ) )
            throw new InvalidKeyException( strings[0] );
        if( tgen != null && !generator.equals( tgen ) )
            throw new InvalidKeyException( strings[0] );
        if( tord != null && !order.equals( tord ) )
            throw new InvalidKeyException( strings[0] );
        // Cofactor is always compared, even when the peer key leaves other fields null, because an
        // int has no absent value.
        if( cofactor != tcof )
            throw new InvalidKeyException( strings[0] );

        ECPoint w = publicKey.getW();
        // Rejects the point at infinity and any point whose coordinates are out of range or fail
        // the curve equation.
        if( !isOnCurve( w, curve ) )
            throw new InvalidKeyException( strings[16] );
        // On a curve with a cofactor the point must lie in the subgroup of the generator's order
        if( cofactor != 1 && !ECPoint.POINT_INFINITY.equals( ECUtils.multiply( order, w, curve ) ) )
            throw new InvalidKeyException( strings[16] );
        publicPoint = w;
        phaseDone = true;
       /*
        * If this is not the last phase, the intermediate key is returned;
        * otherwise, null is returned.
        */
        if( !lastPhase ) {
            // Clearing the flag means an intermediate phase never enables secret generation; a
            // later call with lastPhase true is still required.
            phaseDone = false;
            Key sharedKey = null;
            try {
                ECPoint sharedPoint = ECUtils.multiply( privateValue, publicPoint, curve ) ;
                // The intermediate product is wrapped as a public key on the same domain
                // parameters, so it can be passed to the next party's doPhase.
                sharedKey = new ECPublicKey( sharedPoint, new ECParameterSpec( curve, generator, order, cofactor ) );
            } catch( InvalidParameterSpecException e ) {
                throw new InvalidKeyException( strings[15] );
            }
            return sharedKey;
        }
        else
            return null;
    }

    protected byte[] engineGenerateSecret() throws IllegalStateException
    {
        if(!phaseDone) {
            throw new IllegalStateException( strings[18] ) ;
        }
        // Cleared before the multiplication, so each accepted phase yields at most one secret,
        // even when the check below throws.
        phaseDone = false;
        BigInteger h = order ;
        ECPoint p = ECUtils.multiply( privateValue, publicPoint, curve ) ;
        // A product at infinity has no affine x-coordinate and is rejected.
        if( ECPoint.POINT_INFINITY.equals( p ) )
            throw new IllegalStateException( strings[18] );
        BigInteger affX = p.getAffineX() ;

	// Convert the BigInteger to a byte array, and address the condition, ...
	//   when the most significant bit is set in the field value.
	//   In that case, the byte array will contain 1 extra leading zero byte to
	//   distinguish the value being positive number.  This 1 byte sign byte is
	//   never part of the field value, and, therefore, should be discarded.
	byte[] bytes = affX.toByteArray() ;
	// For a 256-bit x with the top bit set, toByteArray returns 33 bytes starting with 0x00, and a
	// bitLength that is a multiple of 8 is exactly that case, so dropping the first byte leaves
	// 32. An x of zero has bitLength 0, so its single byte is dropped too and the padding below
	// supplies the zeros.
	if ( affX.bitLength() % 8 == 0 ) {
	   byte[] newFieldBytes = new byte[ bytes.length - 1 ] ;
	   System.arraycopy( bytes, 1, newFieldBytes,  0, newFieldBytes.length ) ;
	   bytes = newFieldBytes ;
        }
        
        /* The z value is padded with leading zeros to (field size + 7)/8 octets.
         */       
        int byteSize = (curve.getField().getFieldSize()+7)/8;
        // For a 521-bit field byteSize is (521+7)/8 = 66; an x with bitLength 500 gives 63 bytes,
        // which are copied to the end of a 66-byte array behind 3 zero bytes.
        if(bytes.length < byteSize)
            {
            byte[] npad = new byte[byteSize];
            for (int i=0; i < byteSize-bytes.length; i++)
                npad[i] = 0;
            System.arraycopy(bytes, 0, npad, byteSize-bytes.length, bytes.length);
        
            return npad;
        }
        
	return bytes ;
    }

    /**
     * Turns the raw secret into a SecretKey by matching algName case-insensitively against table
     * entries; only the last name is matched case-sensitively, and that branch keeps all bytes.
     */
    protected SecretKey engineGenerateSecret( String algName ) throws IllegalStateException,
                                                                      NoSuchAlgorithmException,
                                                                      InvalidKeyException {
        if( algName == null )
            throw new NoSuchAlgorithmException( strings[6] );

        // This consumes the phase, so an unknown name rejected afterwards still requires a new
        // doPhase.
        byte[] sharedSecret = engineGenerateSecret();

        if( algName.equalsIgnoreCase( strings[8] ) ) 
            return new DESKey( sharedSecret );
        else if( algName.equalsIgnoreCase( strings[9] ) ||
                    algName.equalsIgnoreCase( strings[11] ) )
            return new DESedeKey( sharedSecret );
        else if( algName.equalsIgnoreCase( strings[10] ) ) {
            int len = sharedSecret.length;
            // At most the first 56 bytes are used: a 66-byte secret gives a 56-byte key, while a
            // 32-byte secret keeps all 32.
            if( len >= 56 )
                len = 56;
            return new SecretKeySpec( sharedSecret, 0, len, strings[10] );
        } else if( algName.equalsIgnoreCase( strings[5] ) ) {
            int len = sharedSecret.length;
            SecretKeySpec sks = null;
            // Walks AESVariant.AES_KEYSIZES from the last entry toward the first and stops at the
            // first size not exceeding the secret length; the key takes that many leading bytes.
            for (int i = AESVariant.AES_KEYSIZES.length-1; sks == null && i >= 0; i--)
              if (len >= AESVariant.AES_KEYSIZES[i]) {
                len = AESVariant.AES_KEYSIZES[i];
                sks = new SecretKeySpec( sharedSecret, 0, len, strings[5] );
              }
              
              // Reached when the secret is shorter than every listed size.
              if (sks == null)
                throw new InvalidKeyException( strings[12] );
              
            return sks;
        }
        else if( algName.equals( strings[13] ) ) {
            return new SecretKeySpec( sharedSecret, strings[13] );
        }
        
        // Any unmatched name ends here, with the name appended to the message.
        throw new NoSuchAlgorithmException( strings[7] + algName );
    }

    protected int engineGenerateSecret( byte[] sharedSecret, int offset ) throws IllegalStateException,
                                                                                 ShortBufferException
    {
        if( !phaseDone )
            throw new IllegalStateException( strings[18] );
        // The required room is the padded width (field size + 7) / 8; it is checked before the
        // phase is consumed, so a short buffer leaves the agreement ready for another attempt.
        if( sharedSecret == null || sharedSecret.length - offset < ( curve.getField().getFieldSize() + 7 ) / 8 )
            throw new ShortBufferException( strings[19] );
        byte[] secret = engineGenerateSecret();
        System.arraycopy( secret, 0, sharedSecret, offset, secret.length);
        // Returns the number of bytes written starting at offset.
        return secret.length;
    }

    protected void engineInit( Key key, SecureRandom sr ) throws InvalidKeyException {
        try {
            // With a null spec, every InvalidAlgorithmParameterException path in the
            // three-argument form is unreachable, since each needs a non-null spec.
            engineInit( key, null, sr );
        } catch( InvalidAlgorithmParameterException iape ) {
            // never happens
        }
    }

    protected void engineInit( Key key, AlgorithmParameterSpec aps, SecureRandom sr )
                                                            throws InvalidKeyException, 
                                                            InvalidAlgorithmParameterException
    {
        // State is reset first, so a failed init leaves curve, generator and order null, and
        // engineDoPhase then throws IllegalStateException.
        phaseDone = false;
        curve = null;
        generator = null;
        order = null;
        cofactor = 1 ; //one is the default cofactor

        if( aps != null && !( aps instanceof ECParameterSpec ) && !( aps instanceof ECGenParameterSpec ) )
            throw new InvalidAlgorithmParameterException( strings[2] );

        if( aps instanceof ECGenParameterSpec )
        {
            ECGenParameterSpec egps = ( ECGenParameterSpec )aps;
            // A named-curve spec is resolved to full parameters, and an unknown name is rejected.
            ECParameterSpec ecps = ECNamedCurve.getECParameterSpec(egps.getName());
            if(ecps == null)
                throw new InvalidAlgorithmParameterException(strings[1]);
            aps = ecps;			
        }

        if( !( key instanceof java.security.interfaces.ECPrivateKey ) )
            throw new InvalidKeyException( strings[4] );

        java.security.interfaces.ECPrivateKey mykey = ( java.security.interfaces.ECPrivateKey )key;
        if( aps != null )
        {
            ECParameterSpec ecps = ( ECParameterSpec )aps;
            curve = ecps.getCurve();
            generator = ecps.getGenerator();
            order = ecps.getOrder();
            cofactor = ecps.getCofactor();
        }

        // need to make sure that we use the domain parameters
        // from the PrivateKey if specified
        EllipticCurve tcurve = mykey.getParams().getCurve();
        ECPoint tgen = mykey.getParams().getGenerator();
        BigInteger tord = mykey.getParams().getOrder();
        int tcof = mykey.getParams().getCofactor();

        // Values present in both the spec and the key must agree; a null value on either side is
        // not compared, and the cofactor is compared only when a spec was given.
        if( curve != null && tcurve != null && !curve.equals( tcurve ) )
            throw new InvalidKeyException( strings[0] );
        if( generator != null && tgen != null && !generator.equals( tgen ) )
            throw new InvalidKeyException( strings[0] );
        if( order != null && tord != null && !order.equals( tord ) )
            throw new InvalidKeyException( strings[0] );
        if( aps != null && cofactor != tcof )
            throw new InvalidKeyException( strings[0] );

        // Each of curve, generator and order must be available from at least one of the two
        // sources.
        if( !(curve != null || tcurve != null) || !(generator != null || tgen != null) ||
            !(order != null  || tord != null) )
            throw new InvalidKeyException( strings[3] );

        curve = tcurve;
        generator = tgen;
        order = tord;
        cofactor = tcof;

        privateValue = mykey.getS();
    }

    /**
     * Accepts only a finite point whose coordinates lie inside the field and satisfy the curve
     * equation; a field type other than prime or binary fails.
     */
    private static boolean isOnCurve( ECPoint p, EllipticCurve c ) {
        if( p == null || ECPoint.POINT_INFINITY.equals( p ) )
            return false;
        BigInteger x = p.getAffineX();
        BigInteger y = p.getAffineY();
        if( x == null || y == null || x.signum() < 0 || y.signum() < 0 )
            return false;
        ECField field = c.getField();
        if( field instanceof ECFieldFp ) {
            BigInteger q = ( ( ECFieldFp )field ).getP();
            // Prime-field coordinates must lie in [0, q).
            if( x.compareTo( q ) >= 0 || y.compareTo( q ) >= 0 )
                return false;
            BigInteger lhs = y.multiply( y ).mod( q );
            // Horner form ((x·x + a)·x + b) mod q equals x³ + ax + b, which is compared against y²
            // mod q.
            BigInteger rhs = x.multiply( x ).add( c.getA() ).multiply( x ).add( c.getB() ).mod( q );
            return lhs.equals( rhs );
        }
        if( field instanceof ECFieldF2m ) {
            int m = ( ( ECFieldF2m )field ).getM();
            BigInteger rp = ( ( ECFieldF2m )field ).getReductionPolynomial();
            // Binary-field elements are polynomials of degree below m, so a bitLength above m is
            // out of range.
            if( x.bitLength() > m || y.bitLength() > m )
                return false;
            BigInteger x2 = f2mMultiply( x, x, rp );
            // Binary-curve equation y² + xy = x³ + ax² + b, with addition done as XOR.
            BigInteger lhs = f2mMultiply( y, y, rp ).xor( f2mMultiply( x, y, rp ) );
            BigInteger rhs = f2mMultiply( x2, x, rp ).xor( f2mMultiply( c.getA(), x2, rp ) ).xor( c.getB() );
            return lhs.equals( rhs );
        }
        return false;
    }

    /**
     * Carry-less shift-and-add product modulo rp, taking b's bits from the most significant. In
     * GF(2³) with rp = 1011, a = 110 and b = 011: the first bit gives 110, then the shift gives
     * 1100, reduction gives 0111, and adding a gives 0001, which is (x²+x)(x+1) mod x³+x+1 = 1.
     */
    private static BigInteger f2mMultiply( BigInteger a, BigInteger b, BigInteger rp ) {
        int m = rp.bitLength() - 1;
        BigInteger result = BigInteger.ZERO;
        for( int i = b.bitLength() - 1; i >= 0; i-- ) {
            result = result.shiftLeft( 1 );
            // Reducing after each shift keeps result below degree m, provided a is already below
            // degree m.
            if( result.testBit( m ) )
                result = result.xor( rp );
            if( b.testBit( i ) )
                result = result.xor( a );
        }
        return result;
    }

//----------------------------------------
// private static string array.
    private static final String[] strings = new String[20];

    static {
        // Fills strings once at class load; every exception message above indexes this table.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String s) {
        // Each character is XORed with one of five fixed masks chosen by its position modulo 5,
        // and the result is interned.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 126;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }
}
