// Stand-in for the maker's com.mivino.lang library, which can't be had: little-endian reads from a byte array.
package com.mivino.lang;

public final class ByteUtil {

    // The byte at offset, unsigned.
    public static short readByte(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
