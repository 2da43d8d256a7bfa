/*
 * Pairs a byte array with the count of its bytes in use, which the caller sets after writing.
 */
package de.mivonex.jsnappy;

/**
 * A byte array with the count of bytes in use.
 */
public class Buffer {
    private byte[] data;
    private int length;

    public Buffer(final int capacity) {
        data = new byte[capacity];
    }

    /**
     * Replaces the array rather than growing it, so the old bytes are not copied.
     */
    public void ensureCapacity(final int capacity) {
        if(data.length < capacity) {
            data = new byte[capacity];
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(final int length) {
        this.length = length;
    }
}
