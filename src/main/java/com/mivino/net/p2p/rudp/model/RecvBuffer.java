package com.mivino.net.p2p.rudp.model;

// Received bytes not yet consumed: length bytes from offset, in an array of capacity bytes.
public final class RecvBuffer {
    public byte[] data = null;
    public long offset = 0;
    public long length = 0;
    public long capacity = 0;
}
