/*
 * A growable list of ints. add doubles the array when it is full; for example, the ninth add
 * copies the 8 slots into an array of 16.
 */
package yuku.alkitabconverter.util;

import java.util.Arrays;

public class IntArrayList {
	private int[] buf = new int[8];
	private int len;

	public void add(int value) {
		if (len == buf.length) buf = Arrays.copyOf(buf, len * 2);
		buf[len++] = value;
	}

	public int get(int index) {
		if (index >= len) throw new IndexOutOfBoundsException("index " + index + ", size " + len);
		return buf[index];
	}

	public int size() {
		return len;
	}
}
