/*
 * Holds one RUDP header's fields, can copy them from another header, and writes them in layout
 * order through ByteWriter; toBytes returns the header bytes alone. On writing, seq and ack are
 * cast to int and window to short, so only their low 32 and 16 bits reach the wire.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.lang.ByteWriter;

/**
 * The 12-byte header: flags (1), connection id (1), seq (4), ack (4) and the window in KiB (2),
 * little-endian.
 */
public final class PacketHeader {
    public short flags = 0;
    public short port = 0;
    public long seq = 0;
    public long ack = 0;
    public int window = 0;

    public PacketHeader() {
    }

    public PacketHeader(PacketHeader other) {
        flags = other.flags;
        port = other.port;
        seq = other.seq;
        ack = other.ack;
        window = other.window;
    }

    public void writeTo(ByteWriter writer) {
        // flags and port each fill one byte: the flags slot and the connection-id slot of the
        // layout.
        writer.writeByte(flags);
        writer.writeByte(port);
        writer.writeInt((int) seq);
        writer.writeInt((int) ack);
        writer.writeShort((short) window);
    }

    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writeTo(writer);
        return writer.toByteArray();
    }
}
