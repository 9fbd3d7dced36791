package com.mivino.net.p2p.rudp;

public interface SessionHandler {

    // Returns how many of the buffered bytes it consumed.
    int onRecvNotice();
}
