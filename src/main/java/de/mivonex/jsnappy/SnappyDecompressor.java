package de.mivonex.jsnappy;

/**
 * Reads the block format that TableBasedCompressor writes: a varint length preamble, then literal
 * runs (tag 00) and copies with 1-, 2- and 4-byte offsets (tags 01, 10 and 11).
 */
public class SnappyDecompressor {

    /**
     * The length from the preamble.
     */
    public static int uncompressedLength(final byte[] in, final int offset) {
        int res = 0;
        for(int p = offset, shift = 0; ; p++, shift += 7) {
            res |= (in[p] & 0x7f) << shift;
            if((in[p] & 0x80) == 0) {
                return res;
            }
        }
    }

    /**
     * Writes the uncompressed bytes into out from outOffset and returns their count.
     */
    public static int decompress(final byte[] in, final int inOffset, final int inLength, final byte[] out, final int outOffset) {
        final int end = inOffset + inLength;
        int p = inOffset;
        while((in[p++] & 0x80) != 0) {
            // skip the preamble
        }

        int o = outOffset;
        while(p < end) {
            final int tag = in[p++] & 0xff;
            final int length;
            int offset = 0;

            switch(tag & 3) {
                case 0:
                    int l = tag >> 2;
                    if(l >= 60) {
                        final int bytes = l - 59;
                        l = 0;
                        for(int i = 0; i < bytes; i++) {
                            l |= (in[p++] & 0xff) << (8 * i);
                        }
                    }
                    System.arraycopy(in, p, out, o, l + 1);
                    p += l + 1;
                    o += l + 1;
                    continue;
                case 1:
                    length = ((tag >> 2) & 7) + 4;
                    offset = (tag & 0xe0) << 3 | (in[p++] & 0xff);
                    break;
                case 2:
                    length = (tag >> 2) + 1;
                    offset = (in[p] & 0xff) | (in[p + 1] & 0xff) << 8;
                    p += 2;
                    break;
                default:
                    length = (tag >> 2) + 1;
                    for(int i = 0; i < 4; i++) {
                        offset |= (in[p++] & 0xff) << (8 * i);
                    }
            }

            // byte by byte, since a copy may overlap the bytes it writes
            for(int i = 0; i < length; i++, o++) {
                out[o] = out[o - offset];
            }
        }

        return o - outOffset;
    }
}
