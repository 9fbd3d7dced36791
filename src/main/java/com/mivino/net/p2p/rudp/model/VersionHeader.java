package com.mivino.net.p2p.rudp.model;

// The SYN payload: its first byte is the protocol version.
public final class VersionHeader {
    public int version = 0;

    public VersionHeader(byte[] data, int offset, int length) {
        version = data[offset];
    }
}
