package yuku.snappy.codec;

import de.mivonex.jsnappy.Buffer;
import de.mivonex.jsnappy.SnappyCompressor;
import de.mivonex.jsnappy.SnappyDecompressor;

/**
 * Snappy block codec over de.mivonex.jsnappy.
 */
public class Snappy {
	public static class Factory {
		public Snappy newInstance() {
			return new Snappy();
		}
	}

	public int maxCompressedLength(int length) {
		return 32 + length + length / 6;
	}

	/**
	 * @return the compressed length written into out
	 */
	public int compress(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		Buffer buffer = SnappyCompressor.compress(in, inOffset, length);
		System.arraycopy(buffer.getData(), 0, out, outOffset, buffer.getLength());
		return buffer.getLength();
	}

	public int uncompressedLength(byte[] in, int offset, int length) {
		return SnappyDecompressor.uncompressedLength(in, offset);
	}

	/**
	 * @param length the compressed length
	 * @return the uncompressed length written into out
	 */
	public int decompress(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		return SnappyDecompressor.decompress(in, inOffset, length, out, outOffset);
	}
}
