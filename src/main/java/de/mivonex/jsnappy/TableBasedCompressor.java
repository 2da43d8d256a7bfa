/*
 * Compresses a byte range in one pass into a varint length followed by literal and copy elements.
 * p scans for match starts and q marks the first byte not yet emitted, while search finds matches
 * through a hash table of earlier positions keyed by four input bytes. On a match, the bytes from
 * q to p go out as a literal, then a copy element follows, and both cursors move past the match.
 * Whatever remains after the loop becomes one final literal.
 */
package de.mivonex.jsnappy;

import java.util.Arrays;

class TableBasedCompressor {
    
    public static final int DEFAULT_MAX_OFFSET = 64*1024;
    
    /**
     * Reuses oldOutBuffer when given, else allocates one. The returned buffer's length is set to
     * the bytes written. Capacity is inLen * 6 / 5 plus 10 for the preamble and a literal tag, so
     * 1000 input bytes get room for 1210.
     */
    static Buffer compress(final byte[] inBuffer, final int inPos, final int inLen, Buffer oldOutBuffer) {

        final Buffer outBuffer;

        if(oldOutBuffer != null) {
            oldOutBuffer.ensureCapacity(inLen*6/5 + 10);
            outBuffer = oldOutBuffer;
        }
        else {
            outBuffer = new Buffer(inLen*6/5 + 10);
        }
        
        final byte[] data = outBuffer.getData();
        
        int outPos = 0;

        // Preamble: inLen as a varint, 7 bits per byte, low group first, high bit set on every
        // byte but the last. Example: 300 is written as 0xAC 0x02, and 0 as 0x00.
        int value = inLen;

        do {
            if(value < 0x80) {
                data[outPos++] = (byte)value;
            }
            else {
                data[outPos++] = (byte)(value & 0x7f | 0x80);
            }
            value >>= 7;
        } while(value > 0);

        // One slot per five input bytes, e.g. 200 slots for 1000 bytes. Each slot holds the latest
        // position stored under its key, and -1 means empty, which search treats as no match. With
        // inLen below 5, neither loop below runs, so the zero-length table is never indexed.
        final int[] table = new int[inLen/5];
        
        Arrays.fill(table, -1);

        // Positions before inPos + 4 are never match starts; the loop below only seeds them into
        // the table.
        int p = inPos + 4;
        int q = inPos;

        for(int i = inPos; (i + 4) < (inPos + inLen) && i < (inPos + 4); i++) {
            table[toInt(inBuffer, i) % table.length] = i;
        }
        
        while(p < inPos + inLen) {
            
            // The search runs before p is stored, so the candidate it finds is always an earlier
            // position, never p itself.
            final Hit hit = search(inBuffer, p, inPos + inLen, table);
            
            if((p + 4) < (inPos + inLen)) {
                table[toInt(inBuffer, p) % table.length] = p;
            }
            
            if(hit != null) {

                // Unmatched bytes from q up to p are flushed as a literal first. The tag stores
                // length minus one. Below 60 it sits in the upper six bits, so a 10-byte literal
                // gets the single tag byte 0x24. Longer ones use 0xf0, 0xf4, 0xf8 or 0xfc followed
                // by one to four little-endian length bytes, so 100 bytes give 0xF0 0x63.
                if(q < p) {
                    int l = p - q - 1; // literal length
                    if(l >= 60) {
                        if(l >= 0x100) {
                            if(l >= 0x10000) {
                                if(l >= 0x1000000) {
                                    data[outPos++] =(byte)0xfc;
                                    data[outPos++] =(byte)l;
                                    data[outPos++] =(byte)(l >> 8);
                                    data[outPos++] =(byte)(l >> 16);
                                    data[outPos++] =(byte)(l >> 24);
                                }
                                else {
                                    data[outPos++] = (byte)0xf8;
                                    data[outPos++] = (byte)l;
                                    data[outPos++] = (byte)(l >> 8);
                                    data[outPos++] = (byte)(l >> 16);
                                }
                            }
                            else {
                                data[outPos++] = (byte)0xf4;
                                data[outPos++] = (byte)l;
                                data[outPos++] = (byte)(l >> 8);
                            }
                        }
                        else {
                            data[outPos++] = (byte)0xf0;
                            data[outPos++] = (byte)l;
                        }
                    }
                    else {
                        data[outPos] = (byte)(l << 2);
                        outPos++;
                    }

                    System.arraycopy(inBuffer, q, data, outPos, p - q);
                    outPos += p - q;

                    q = p;
                }
                
                // Short near copies take two bytes: low bits 01, length minus 4 in bits 2-4, the
                // top three of the eleven offset bits in bits 5-7, then the low offset byte. A
                // 6-byte match 300 back gives 0x29 0x2C.
                if(hit.length <= 11 && hit.offset < 2048) {
                    data[outPos] = (byte)1;
                    data[outPos] = (byte)(data[outPos] | (hit.length - 4) << 2);
                    data[outPos] = (byte)(data[outPos] | (hit.offset >> 3) & 0xe0);
                    outPos++;
                    data[outPos++] = (byte)(hit.offset & 0xff);
                }
                else if(hit.offset < 65536) {
                    // Length minus one fills the upper six bits, which holds because search caps
                    // lengths at 64, followed by a two-byte little-endian offset.
                    data[outPos] = (byte)2;
                    data[outPos] = (byte)(data[outPos] | (hit.length - 1) << 2);
                    outPos++;
                    data[outPos++] = (byte)hit.offset;
                    data[outPos++] = (byte)(hit.offset >> 8);
                }
                else {
                    // Table entries never expire, so offsets of 65536 or more reach this four-byte
                    // form.
                    data[outPos] = (byte)3;
                    data[outPos] = (byte)(data[outPos] | (hit.length - 1) << 2);
                    outPos++;
                    data[outPos++] = (byte)hit.offset;
                    data[outPos++] = (byte)(hit.offset >> 8);
                    data[outPos++] = (byte)(hit.offset >> 16);
                    data[outPos++] = (byte)(hit.offset >> 24);
                }
                
                for(; p < q; p++) {
                    if((p + 4) < inBuffer.length) {
                        table[toInt(inBuffer, p) % table.length] = p;
                    }
                }
            
                // q moves to the byte after the match and p runs to q - 1 indexing each matched
                // position. The p++ at the loop end then lands p on q, so matched bytes are never
                // emitted as a literal.
                q = p + hit.length;

                // skip over the matched bytes, indexing them on the way
                for(; p < q - 1; p++) {
                    if((p + 4) < inBuffer.length) {
                        table[toInt(inBuffer, p) % table.length] = p;
                    }
                }
            }
            else if((p + 4) < (inPos + inLen)) {
                table[toInt(inBuffer, p) % table.length] = p;
            }
            p++;
        }

        // Everything after the last match, or the whole input when none was found, goes out in the
        // same literal format. With inLen 3 the output is 0x03, tag 0x08, then the three bytes;
        // with inLen 0 it is just 0x00.
        if(q < inPos + inLen) {
            int l = inPos + inLen - q - 1; // literal length
            if(l >= 60) {
                if(l >= 0x100) {
                    if(l >= 0x10000) {
                        if(l >= 0x1000000) {
                            data[outPos++] =(byte)0xfc;
                            data[outPos++] =(byte)l;
                            data[outPos++] =(byte)(l >> 8);
                            data[outPos++] =(byte)(l >> 16);
                            data[outPos++] =(byte)(l >> 24);
                        }
                        else {
                            data[outPos++] = (byte)0xf8;
                            data[outPos++] = (byte)l;
                            data[outPos++] = (byte)(l >> 8);
                            data[outPos++] = (byte)(l >> 16);
                        }
                    }
                    else {
                        data[outPos++] = (byte)0xf4;
                        data[outPos++] = (byte)l;
                        data[outPos++] = (byte)(l >> 8);
                    }
                }
                else {
                    data[outPos++] = (byte)0xf0;
                    data[outPos++] = (byte)l;
                }
            }
            else {
                data[outPos] = (byte)(l << 2);
                outPos++;
            }

            System.arraycopy(inBuffer, q, data, outPos, inPos + inLen - q);
            outPos += inPos + inLen - q;
        }

        outBuffer.setLength(outPos);
        return outBuffer;
    }
    
    /**
     * Reads four bytes big-endian and clears the sign bit, so the result is never negative and %
     * table.length yields a valid slot; pos + 3 must lie inside data.
     */
    private static int toInt(final byte[] data, final int pos) {
        return ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff)) & 0x7fffffff;
    }
    /**
     * Returns null when fewer than 5 bytes remain from pos or no usable match exists. len is the
     * end of the input, an absolute position like pos.
     */
    private static Hit search(final byte[] data, final int pos, final int len, final int[] table) {
        
        if(pos + 4 >= len) {
            return null;
        }

        // look for repetitions...
        if(pos > 0 && data[pos] == data[pos - 1] &&  data[pos] == data[pos + 1] && data[pos] == data[pos + 2] && data[pos] == data[pos + 3]) {
            // ...filter out repetitive input data...
            
            final int maxLength = 64;
            // When pos repeats the previous byte and the next three bytes equal it, the match is a
            // run copied from offset 1, counted from pos up to 64 bytes. The four equal bytes from
            // pos guarantee a length of at least 4.
            int matchLength = 0;

            for(int j = pos; matchLength < maxLength && j < len && data[pos] == data[j]; j++) {
                matchLength++;
            }
            
            return new Hit(1, matchLength);
            
        }
        
        // Different keys can share a slot, so the table only proposes a candidate. The byte
        // comparison below turns a collision into fewer than 4 equal bytes and null.
        final int tableKey = toInt(data, pos) % table.length;
        int matchOffset = table[tableKey];

        if(matchOffset < 0) {
            return null;
        }

        int distance = pos - matchOffset;
        // Table matches therefore always have an offset of 4 or more; shorter runs come from the
        // case above.
        if(distance < 4) {
            return null;
        }
        
        int maxPossible = 64;
        int i = matchOffset;
        int j = pos;
        int matchLength = 0;
        
        // Comparison stops at the end of input, at the first differing byte, when the source would
        // reach pos, or at 64 bytes.
        while(j < len && data[i] == data[j] && i < pos && j - pos < maxPossible) {
            matchLength++;
            i++;
            j++;
        }
        
        if(matchLength >= 4) {
            return new Hit(distance, matchLength);
        }

        return null;
    }

    
    /**
     * Result of search: offset is the distance back from the match start to its source, and length
     * is the count of equal bytes, from 4 to 64.
     */
    private static class Hit {
        int offset;
        int length;
        
        Hit(final int o, final int l) {
            this.offset = o;
            this.length = l;
        }
    }
}
