package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

// The peer's address and the rand both ends share.
public final class Endpoint {
    public NetAddress address = new NetAddress();
    public short rand = 0;

    public void set(NetAddress address, short rand) {
        this.address = address;
        this.rand = rand;
    }
}
