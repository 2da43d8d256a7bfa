package de.mivonex.jsnappy;

/**
 * Public entry of the package-private TableBasedCompressor.
 */
public class SnappyCompressor {
    public static Buffer compress(final byte[] in, final int offset, final int length) {
        return TableBasedCompressor.compress(in, offset, length, null);
    }
}
