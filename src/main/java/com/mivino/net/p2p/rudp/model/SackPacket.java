/*
 * A SACK message: a header followed by up to eight ranges, each slot filled with an empty
 * SackRange up front so callers set fields in place.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.lang.ByteWriter;

// A header followed by count ranges, each as start and end.
public final class SackPacket {
    public PacketHeader header = null;
    public short count = 0;
    public SackRange[] ranges = new SackRange[8];

    public SackPacket() {
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = new SackRange();
        }
    }

    public void writeTo(ByteWriter writer) {
        header.writeTo(writer);
        // Only the first count ranges are written, each start and end cast to a 4-byte int, so
        // count must stay between 0 and 8.
        for (int i = 0; i < count; i++) {
            writer.writeInt((int) ranges[i].start);
            writer.writeInt((int) ranges[i].end);
        }
    }
}
