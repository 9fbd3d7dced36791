/*
 * Writes a SYN_REQ body through ByteWriter and reads it back through ByteReader, and read expects
 * exactly the field order that write uses. Each id is a short length followed by its UTF-8 bytes,
 * so "ab" becomes the short 2 and then two bytes.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.ByteReader;
import com.mivino.lang.ByteWriter;

import java.nio.charset.StandardCharsets;

/**
 * The body of a SYN_REQ: source and destination ids (each a short length, then UTF-8), the channel
 * type, the error code and the range.
 */
public final class TcpPdu {

    public static final class Range {
        public short low = 0;
        public short high = 0;
    }

    public String sourceId = null;
    public String destId = null;
    public short channelType = 0;
    public int errorCode = 0;
    public final Range range = new Range();

    public void write(ByteWriter writer) {
        writeString(writer, sourceId);
        writeString(writer, destId);
        writer.writeShort(channelType);
        writer.writeInt(errorCode);
        writer.writeShort(range.low);
        writer.writeShort(range.high);
    }

    public void read(ByteReader reader) {
        sourceId = readString(reader);
        destId = readString(reader);
        channelType = reader.readShort();
        errorCode = reader.readInt();
        range.low = reader.readShort();
        range.high = reader.readShort();
    }

    private static void writeString(ByteWriter writer, String value) {
        // Both ids must be set before write, because a null id throws NullPointerException here.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length is cast to short, so an id must stay within 32767 UTF-8 bytes to read back
        // the same.
        writer.writeShort((short) bytes.length);
        writer.write(bytes, 0, bytes.length);
    }

    private static String readString(ByteReader reader) {
        // A negative length read from the input makes this allocation throw
        // NegativeArraySizeException.
        byte[] bytes = new byte[reader.readShort()];
        reader.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
