package com.mivino.net.p2p.rudp.model;

// Received bytes from start up to, not including, end.
public final class SackRange {
    public long start = 0;
    public long end = 0;
}
