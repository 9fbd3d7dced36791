// Stand-in for the maker's com.mivino.lang library, which can't be had: a growing little-endian
// byte buffer, plus static writes into a given array. A "long" on this wire is 4 bytes.
package com.mivino.lang;

import java.io.ByteArrayOutputStream;

public final class ByteWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static void writeShort(byte[] data, short value) {
        data[0] = (byte) value;
        data[1] = (byte) (value >> 8);
    }

    public static void writeLong(byte[] data, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public void reset() {
        out.reset();
    }

    public void writeByte(int value) {
        out.write(value);
    }

    public void writeShort(short value) {
        out.write(value);
        out.write(value >> 8);
    }

    public void writeInt(int value) {
        writeShort((short) value);
        writeShort((short) (value >> 16));
    }

    public void write(byte[] data, int offset, int length) {
        out.write(data, offset, length);
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
