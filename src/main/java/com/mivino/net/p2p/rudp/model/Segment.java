package com.mivino.net.p2p.rudp.model;

// One queued outgoing segment and its send history.
public final class Segment {
    public PacketHeader header = null;
    public byte[] data = null;
    public long length = 0;
    public int sendCount = 0;
    public long dupAcks = 0;
    public long retransmitSeq = 0;
    public long flightBytes = 0;
    public long firstSendTime = 0;
    public long lastSendTime = 0;
}
