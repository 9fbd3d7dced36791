package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

// One datagram waiting for the send thread.
final class QueuedSend {
    public byte[] data = null;
    public int size = 0;
    public NetAddress address = null;

    QueuedSend(RudpEngine engine) {
    }
}
