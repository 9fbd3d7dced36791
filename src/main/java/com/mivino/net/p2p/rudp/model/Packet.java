package com.mivino.net.p2p.rudp.model;

// One received datagram: data holds all of it, and the payload starts at dataOffset.
public final class Packet {
    public PacketHeader header = null;
    public byte[] data = null;
    public int length = 0;
    public int dataOffset = 0;
    public int dataLength = 0;
}
