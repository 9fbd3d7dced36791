// Stand-in for the maker's com.mivino.lang library, which can't be had: reads a byte array in
// order. A "long" on this wire is 4 bytes.
package com.mivino.lang;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteReader {

    private final ByteBuffer buffer;

    public ByteReader(byte[] data, int offset, int length, boolean littleEndian) {
        buffer = ByteBuffer.wrap(data, offset, length)
                .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getInt();
    }

    public void read(byte[] into) {
        buffer.get(into);
    }
}
