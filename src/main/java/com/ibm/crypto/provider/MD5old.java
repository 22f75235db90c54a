package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * Message-Digest algorithm 5 (MD5) implementation.
 */
public final class MD5old extends MessageDigestSpi implements Cloneable {
    private static final int        DIGEST_LENGTH = 16;
    private static final int        BLOCK_LENGTH = 64;
    private int[]                   state = new int[4];
    private byte[]                  buffer;
    private int                     bufferOffset;
    private int                     bytesRemaining;
    private long                    bytesDone;


    /** constant strings in encoded form
     */
    private static final String[] strings;

    /** constructor
     */
    public MD5old() {
        init();
    }

    /** cloning constructor
     */
    private MD5old(MD5old clonee) {
        this();
        this.state = clonee.state.clone();
        this.buffer = clonee.buffer.clone();
        this.bufferOffset = clonee.bufferOffset;
        this.bytesRemaining = clonee.bytesRemaining;
        this.bytesDone = clonee.bytesDone;
    }

    /** initialization
     */
    public void init() {
        this.state[0] = 0x67452301;
        this.state[1] = 0xefcdab89;
        this.state[2] = 0x98badcfe;
        this.state[3] = 0x10325476;
        this.bytesDone = 0;
        this.buffer = new byte[BLOCK_LENGTH];
        this.bufferOffset = 0;
        this.bytesRemaining = BLOCK_LENGTH;
    }

    /**
     * Resets this object disregarding any data so it can just be reused to create
     * a new digest.
     */
    @Override
    protected void engineReset() {
        init();
    }

    /**
     * returns the length of the digest created by this engine.
     *
     * @return  the length of the digest created by this engine.
     */
    @Override
    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }

    /**
     * Updates this engine with the appropriate byte, adjusting this engine's state
     * to reflect the update.
     *
     * @param   b   value to update the digest with.
     */
    @Override
    protected synchronized void engineUpdate(byte b) {
        byte[] in = new byte[1];
        in[0] = b;
        engineUpdate(in, 0, 1);
    }

    /**
     * Updates this engine with the specified block of bytes to compute this hash
     * with, adjusting this engine's state to reflect the update.
     *
     * @param   input   buffer with bytes to update the digest with.
     * @param   inputOffset starting offset within the input array.
     * @param   inputLength number of bytes to use to update the digest.
     */
    @Override
    protected synchronized void engineUpdate(byte[] input, int inputOffset, int inputLength) {
        int offset = 0;
        this.bytesRemaining = BLOCK_LENGTH - this.bufferOffset;

        while (offset < inputLength) {
            if (this.bytesRemaining <= inputLength - offset) {
                System.arraycopy(input, offset + inputOffset,
                this.buffer, this.bufferOffset, this.bytesRemaining);
                transform(this.buffer, 0, this.buffer.length, null, 0);
                offset += this.bytesRemaining;
                this.bufferOffset = 0;
                this.bytesRemaining = BLOCK_LENGTH;
            } else {
                System.arraycopy(input, offset + inputOffset,
                this.buffer, this.bufferOffset, inputLength - offset);
                this.bufferOffset += inputLength - offset;
                this.bytesRemaining = BLOCK_LENGTH - this.bufferOffset;
                offset = inputLength;
            }
        }
    }

    /**
     * Completes the hash computation by performing final operations such as padding
     * the computed hash.
     *
     * The engine is reset afterwards.
     *
     * @return  the array of bytes for the resulting hash value.
     */
    @Override
    protected byte[] engineDigest() {
        byte []tempOutput = new byte[DIGEST_LENGTH];
        transform(this.buffer, 0, this.bufferOffset, tempOutput, 0);
        init();  // Reset the digest
        return tempOutput;
    }

    /**
     * Completes the hash computation by performing final operations such as padding
     * the computed hash. The digest is stored in the buffer argument.
     *
     * @param   buf possible array of bytes into which the hash value should be
     *          stored.
     * @param   offset  offset into the output array to start storing bytes.
     * @param   length  number of bytes within buf allotted for the digest.
     *
     * @return  the length of the digest.
     *
     * @throws  DigestException if length is less than the digest length or buf
     *          is not large enough.
     */
    @Override
    protected int engineDigest(byte[] buf, int offset, int length) throws DigestException {
        byte[] tempOutput = new byte[DIGEST_LENGTH];
        transform(this.buffer, 0, this.bufferOffset, tempOutput, 0);
    
        if (length < DIGEST_LENGTH) {
            throw new DigestException(strings[0]);
        }
        else if (buf.length - offset < DIGEST_LENGTH) {
            throw new DigestException(strings[1]);
        } else {
            System.arraycopy(tempOutput,0,buf,offset,DIGEST_LENGTH);
        }

        init();  // Reset the digest
        return DIGEST_LENGTH;
    }

    @Override
    public Object clone() {
        MD5old that = null;
        try {
            that = (MD5old)super.clone();
            that.state = this.state.clone();
            that.buffer = this.buffer.clone();
            that.bufferOffset = this.bufferOffset;
            that.bytesRemaining = this.bytesRemaining;
            return that;
        } catch (CloneNotSupportedException e) {
            return that;
        }
    }

    // op1 is a:=b+ ((a+ ((b & c) | (~b & d)) +x+ t) <<< s)
    private static int ff(int a, int b, int c, int d, int x, int s, int t)
    {
        int aTemp = a + ((b & c) | (~b & d)) + x + t;
        a = (aTemp << s) | (aTemp >>> (32 - s));
        return a + b;
    }

    // op2 is a:=b+ ((a+ ((b & d) | (c & ~d)) +x+ t) <<< s)
    private static int gg(int a, int b, int c, int d, int x, int s, int t)
    {
        int aTemp = a + ((b & d) | (c & ~d)) + x + t;
        a = (aTemp << s) | (aTemp >>> (32 - s));
        return a + b;
    }

    // op3 is a:=b+ ((a+ (b ^ c ^ d) +x+ t) <<< s)
    private static int hh(int a, int b, int c, int d, int x, int s, int t)
    {
        int aTemp = a + (b ^ c ^ d) + x + t;
        a = (aTemp << s) | (aTemp >>> (32 - s));
        return a + b;
    }

    // op4 is a:=b+ ((a+ (c ^ (b | ~d)) +x+ t) <<< s)
    private static int ii(int a, int b, int c, int d, int x, int s, int t)
    {
        int aTemp = a + (c ^ (b | ~d)) + x + t;
        a = (aTemp << s) | (aTemp >>> (32 - s));
        return a + b;
    }

    void transform(byte[] input, int offset, int bytes, byte[] output, int outputOffset) {
        int A = this.state[0];
        int B = this.state[1];
        int C = this.state[2];
        int D = this.state[3];

        int temp[] = new int[16];
        long totalbytes = bytes;
        int nwords = bytes / 4;
        boolean done = false;
        boolean needspadding = false;

        while (!done) {
            int ndx = 0;
            while ((ndx < 16) && (nwords > 0)) {
                temp[ndx++] = readWordLE(input,offset);
                nwords--;
                offset += 4;
            }

            if (ndx < 16) {
                if (output == null) break; // not enough bytes, but we're updating

                if (!needspadding) {
                    needspadding = true;
                    int extrabytes = bytes % 4;

                    if (extrabytes != 0) {
                        temp[ndx++] =
                        (0x80 << (extrabytes * 8)) |
                        readBytesLE(input, offset, extrabytes);
                    } else {
                        temp[ndx++] = 0x80;
                    }

                    if (ndx == 15) {
                        temp[15] = 0;
                    }
                }

                if (ndx > 14) {
                } else {
                    while (ndx < 14) {
                        temp[ndx++] = 0;
                    }

                    if (this.state != null) {
                        totalbytes += bytesDone;
                    }
                    temp[14] = (int) (totalbytes << 3);
                    temp[15] = (int) (totalbytes >>> 29);
                    done = true;
                }
            }

            // op1 is A:=B+ ((A+ ((B & C) | (~B & D)) +x+ t) <<< s)
            int a = A;
            int b = B;
            int c = C;
            int d = D;
            A = ff(A, B, C, D, temp[ 0], 7, 0xd76aa478);
            D = ff(D, A, B, C, temp[ 1], 12, 0xe8c7b756);
            C = ff(C, D, A, B, temp[ 2], 17, 0x242070db);
            B = ff(B, C, D, A, temp[ 3], 22, 0xc1bdceee);
            A = ff(A, B, C, D, temp[ 4], 7, 0xf57c0faf);
            D = ff(D, A, B, C, temp[ 5], 12, 0x4787c62a);
            C = ff(C, D, A, B, temp[ 6], 17, 0xa8304613);
            B = ff(B, C, D, A, temp[ 7], 22, 0xfd469501);
            A = ff(A, B, C, D, temp[ 8], 7, 0x698098d8);
            D = ff(D, A, B, C, temp[ 9], 12, 0x8b44f7af);
            C = ff(C, D, A, B, temp[10], 17, 0xffff5bb1);
            B = ff(B, C, D, A, temp[11], 22, 0x895cd7be);
            A = ff(A, B, C, D, temp[12], 7, 0x6b901122);
            D = ff(D, A, B, C, temp[13], 12, 0xfd987193);
            C = ff(C, D, A, B, temp[14], 17, 0xa679438e);
            B = ff(B, C, D, A, temp[15], 22, 0x49b40821);

            // op2 is A:=B+ ((A+ ((B & D) | (C & ~D)) +x+ t) <<< s)
            A = gg(A, B, C, D, temp[1], 5, 0xf61e2562);
            D = gg(D, A, B, C, temp[6], 9, 0xc040b340);
            C = gg(C, D, A, B, temp[11], 14, 0x265e5a51);
            B = gg(B, C, D, A, temp[0], 20, 0xe9b6c7aa);
            A = gg(A, B, C, D, temp[5], 5, 0xd62f105d);
            D = gg(D, A, B, C, temp[10], 9, 0x02441453);
            C = gg(C, D, A, B, temp[15], 14, 0xd8a1e681);
            B = gg(B, C, D, A, temp[4], 20, 0xe7d3fbc8);
            A = gg(A, B, C, D, temp[9], 5, 0x21e1cde6);
            D = gg(D, A, B, C, temp[14], 9, 0xc33707d6);
            C = gg(C, D, A, B, temp[3], 14, 0xf4d50d87);
            B = gg(B, C, D, A, temp[8], 20, 0x455a14ed);
            A = gg(A, B, C, D, temp[13], 5, 0xa9e3e905);
            D = gg(D, A, B, C, temp[2], 9, 0xfcefa3f8);
            C = gg(C, D, A, B, temp[7], 14, 0x676f02d9);
            B = gg(B, C, D, A, temp[12], 20, 0x8d2a4c8a);

            // op3 is A:=B+ ((A+ (B ^ C ^ D) +x+ t) <<< s)
            A = hh(A, B, C, D, temp[5], 4, 0xfffa3942);
            D = hh(D, A, B, C, temp[8], 11, 0x8771f681);
            C = hh(C, D, A, B, temp[11], 16, 0x6d9d6122);
            B = hh(B, C, D, A, temp[14], 23, 0xfde5380c);
            A = hh(A, B, C, D, temp[1], 4, 0xa4beea44);
            D = hh(D, A, B, C, temp[4], 11, 0x4bdecfa9);
            C = hh(C, D, A, B, temp[7], 16, 0xf6bb4b60);
            B = hh(B, C, D, A, temp[10], 23, 0xbebfbc70);
            A = hh(A, B, C, D, temp[13], 4, 0x289b7ec6);
            D = hh(D, A, B, C, temp[0], 11, 0xeaa127fa);
            C = hh(C, D, A, B, temp[3], 16, 0xd4ef3085);
            B = hh(B, C, D, A, temp[6], 23, 0x04881d05);
            A = hh(A, B, C, D, temp[9], 4, 0xd9d4d039);
            D = hh(D, A, B, C, temp[12], 11, 0xe6db99e5);
            C = hh(C, D, A, B, temp[15], 16, 0x1fa27cf8);
            B = hh(B, C, D, A, temp[2], 23, 0xc4ac5665);

            // op4 is A:=B+ ((A+ (C ^ (B | ~D)) +x+ t) <<< s)
            A = ii(A, B, C, D, temp[0], 6, 0xf4292244);
            D = ii(D, A, B, C, temp[7], 10, 0x432aff97);
            C = ii(C, D, A, B, temp[14], 15, 0xab9423a7);
            B = ii(B, C, D, A, temp[5], 21, 0xfc93a039);
            A = ii(A, B, C, D, temp[12], 6, 0x655b59c3);
            D = ii(D, A, B, C, temp[3], 10, 0x8f0ccc92);
            C = ii(C, D, A, B, temp[10], 15, 0xffeff47d);
            B = ii(B, C, D, A, temp[1], 21, 0x85845dd1);
            A = ii(A, B, C, D, temp[8], 6, 0x6fa87e4f);
            D = ii(D, A, B, C, temp[15], 10, 0xfe2ce6e0);
            C = ii(C, D, A, B, temp[6], 15, 0xa3014314);
            B = ii(B, C, D, A, temp[13], 21, 0x4e0811a1);
            A = ii(A, B, C, D, temp[4], 6, 0xf7537e82);
            D = ii(D, A, B, C, temp[11], 10, 0xbd3af235);
            C = ii(C, D, A, B, temp[2], 15, 0x2ad7d2bb);
            B = ii(B, C, D, A, temp[9], 21, 0xeb86d391);

            // Update state
            A += a;
            B += b;
            C += c;
            D += d;
        }

        if (output == null) {
            this.state[0] = A;
            this.state[1] = B;
            this.state[2] = C;
            this.state[3] = D;
            this.bytesDone += bytes;
        } else {
            writeWordLE(A,output,outputOffset+0,4);
            writeWordLE(B,output,outputOffset+4,4);
            writeWordLE(C,output,outputOffset+8,4);
            writeWordLE(D,output,outputOffset+12,4);
        }
    }

    static int readBytesLE(byte[] b, int offset, int bytes) {
        int result = 0;
        int i = 0;

        do {
            result |= (b[offset+i] & 0xff) << (8*i);
        } while (++i < bytes);

        return result;
    }

    /**
     * Reads 4 bytes starting at offset (little-endian).
     */
    private static int readWordLE(byte[] input, int offset)
    {
        return (0xff & input[offset])
        | ((0xff & input[offset + 1]) << 8)
        | ((0xff & input[offset + 2]) << 16)
        | ((0xff & input[offset + 3]) << 24);
    }

    private static void writeWordLE(int val, byte[] buff, int offset, int bytes) {
        int i = 0;

        do {
            buff[offset+i] = (byte) (val >>> (8*i));
        } while (++i < bytes);
    }

    /** string initialization
     */
    static {
        String[] strs = new String[2];
        String[] victim = strs;
        int offset = 0;
        String oystr = "";
        int s = -1;

        while (true) {
            char[] ideez = oystr.toCharArray();
            int len = ideez.length;
            for (int n = 0; len > n; n++) {
                char ch = ideez[n];
                int key;
                switch (n % 5) {
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 59;
                        break;
                }
                ideez[n] = (char)(ch ^ key);
            }
            String str = new String(ideez).intern();
            switch (s) {
                case 0:
                    victim[offset] = str;
                    strings = strs;
                    break;
                default:
                    victim[offset] = str;
                    victim = strs;
                    offset = 1;
                    oystr = "";
                    s = 0;
                    continue;
            }
            break;
        }
    }

}
