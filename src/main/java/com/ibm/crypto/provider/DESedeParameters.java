/*
 * Holds the 8-byte initialization vector for triple-DES cipher modes in the JCA
 * AlgorithmParameters framework. The IV is set either from an IvParameterSpec or from a DER
 * encoding made of exactly one OCTET STRING. It is read back as an IvParameterSpec, as that same
 * DER encoding, or as a hex dump for display. Both input paths require exactly 8 bytes, and the
 * format arguments of the encoding methods are ignored. Error and display text comes from a
 * seven-entry strings table built when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

final public class DESedeParameters
extends AlgorithmParametersSpi
{

    public DESedeParameters()
    {
        super();
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        // Any spec other than an IvParameterSpec, including null, is rejected.
        if(!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(strings[2]);
        byte newIv[] = ((IvParameterSpec)paramSpec).getIV();
        // Triple DES works on 8-byte blocks, so an IV of 7 or 16 bytes is rejected here.
        if(newIv.length != 8)
            throw new InvalidParameterSpecException(strings[4]);
        // A copy is stored, so later changes to the caller's array cannot alter this object.
        iv = newIv.clone();
    }

    protected void engineInit(byte encoded[])
    throws IOException
    {
        DerInputStream derinputstream = null;
        try{
        	// An ArrayIndexOutOfBoundsException while the input is read is turned into
        	// IOException, so callers see only the declared exception type.
        	derinputstream = new DerInputStream(encoded);
        } catch (ArrayIndexOutOfBoundsException e) {
        	throw new IOException(e.getMessage());
        }
        byte newIv[] = derinputstream.getOctetString();
        // Bytes left over after the OCTET STRING mean the input is not a bare IV, so it is
        // rejected with strings[3].
        if (derinputstream.available() != 0)
			 throw new IOException(strings[3]);
        if (newIv.length != 8)
			 throw new IOException(strings[4]);
        iv = newIv;
    }

    protected void engineInit(byte encoded[], String format)
    throws IOException
    {
        // The format name is not examined; every input is parsed as DER.
        engineInit(encoded);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
    {
        try {
            // The requested class must be the class named by strings[0] or a subclass of it; if
            // that name cannot be loaded, the loader's message is appended to strings[1].
            if(!Class.forName(strings[0]).isAssignableFrom(specClass))
                throw new InvalidParameterSpecException(strings[2]);
            return new IvParameterSpec(iv);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new InvalidParameterSpecException(strings[1] + classnotfoundexception.getMessage());
        }
    }

    protected byte[] engineGetEncoded()
    throws IOException
    {
        DerOutputStream derOutputStream = new DerOutputStream();
        // The encoding is a single DER OCTET STRING of the IV, the same form engineInit(byte[])
        // reads, so encoding and then re-initializing from the result gives back the same 8-byte
        // IV.
        derOutputStream.putOctetString(iv);
        return derOutputStream.toByteArray();
    }

    protected byte[] engineGetEncoded(String format)
    throws IOException
    {
        return engineGetEncoded();
    }

    protected String engineToString()
    {
        // The result is strings[5], then the hex dump of the IV, then strings[6].
        String stringValue = strings[5];
        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        stringValue += hexDumpEncoder.encodeBuffer(iv);
        stringValue += strings[6];
        return stringValue;
    }

    /**
     * Holds exactly 8 bytes once either engineInit path has succeeded, because both check the
     * length before storing.
     */
    private byte iv[];

    private static final String strings[];

    // Decodes the XOR-masked message strings
    static
    {
        String as[] = new String[7];
        int i = 0;
        String s = "";
        // Slots are filled in order: j = -1 stores as[0], cases 0 to 4 store as[1] to as[5], and
        // case 5 stores as[6] and exits.
        int j = -1;
        decode:
        do
        {
        char ac[] = s.toCharArray();
        int k = ac.length;
        for(int l = 0; l < k; l++)
        {
            char c = ac[l];
            int i1;
            switch(l % 5)
            {
            case 0: // '\0'
                i1 = 31;
                break;

            case 1: // '\001'
                i1 = 67;
                break;

            case 2: // '\002'
                i1 = 15;
                break;

            case 3: // '\003'
                i1 = 112;
                break;

            default:
                i1 = 112;
                break;
            }
            ac[l] = (char)(c ^ i1);
        }

        String s2 = (new String(ac)).intern();
        switch(j)
        {
        default:
            as[i] = s2;
            as = as;
            i = 1;
            s = "";
            j = 0;
            break;

        case 0: // '\0'
            as[i] = s2;
            as = as;
            i = 2;
            s = "";
            j = 1;
            break;

        case 1: // '\001'
            as[i] = s2;
            as = as;
            i = 3;
            s = "";
            j = 2;
            break;

        case 2: // '\002'
            as[i] = s2;
            as = as;
            i = 4;
            s = "";
            j = 3;
            break;

        case 3: // '\003'
            as[i] = s2;
            as = as;
            i = 5;
            s = "";
            j = 4;
            break;

        case 4: // '\004'
            as[i] = s2;
            as = as;
            i = 6;
            s = "";
            j = 5;
            break;

        case 5: // '\005'
            as[i] = s2;
            break decode;
        }
        } while(true);
        strings = as;
    }
}
