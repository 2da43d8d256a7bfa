package yuku.snappy.codec;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SnappyTest {
	final Snappy snappy = new Snappy.Factory().newInstance();

	byte[] roundTrip(byte[] in, int offset, int length) {
		byte[] compressed = new byte[snappy.maxCompressedLength(length) + 3];
		int compressedLength = snappy.compress(in, offset, compressed, 3, length);
		byte[] out = new byte[snappy.uncompressedLength(compressed, 3, compressedLength)];
		assertEquals(length, snappy.decompress(compressed, 3, out, 0, compressedLength));
		assertArrayEquals(Arrays.copyOfRange(in, offset, offset + length), out);
		return Arrays.copyOf(compressed, compressedLength + 3);
	}

	@Test public void roundTripsEveryTag() {
		Random random = new Random(7);
		byte[] noise = new byte[70000];
		random.nextBytes(noise);
		byte[] in = new byte[200000];
		int p = 0;
		System.arraycopy(noise, 0, in, p, 20); p += 20;                 // short literal
		System.arraycopy(noise, 100, in, p, 300); p += 300;             // long literal (2 length bytes)
		System.arraycopy(in, 5, in, p, 8); p += 8;                      // short copy, 1-byte offset tag
		System.arraycopy(in, 20, in, p, 50); p += 50;                   // long copy, 2-byte offset
		Arrays.fill(in, p, p + 200, (byte) 'a'); p += 200;              // run of one byte
		System.arraycopy(noise, 0, in, p, noise.length); p += noise.length;
		System.arraycopy(in, 400, in, p, 40); p += 40;                  // copy more than 65535 back, 4-byte offset
		for (; p < in.length; p++) in[p] = (byte) ("kasih itu sabar ".charAt(random.nextInt(16)));

		byte[] compressed = roundTrip(in, 0, in.length);
		assertTrue(compressed.length < in.length - 500);
		roundTrip(in, 1000, 5000);
	}

	@Test public void shortEmptyAndOffsetInputs() {
		roundTrip("kasih".getBytes(), 0, 5);
		assertEquals(4, roundTrip(new byte[0], 0, 0).length); // the length preamble alone

		// a range at an offset compresses as the same bytes at 0 do, to its last byte
		byte[] text = new String(new char[8]).replace("\0", "kasih itu sabar ").getBytes();
		byte[] shifted = new byte[text.length + 10];
		System.arraycopy(text, 0, shifted, 10, text.length);
		assertArrayEquals(roundTrip(text, 0, text.length), roundTrip(shifted, 10, text.length));
	}
}
