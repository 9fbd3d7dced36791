package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IoChannel;

// A connected channel: an RUDP connection id, or a TCP channel.
public final class ConnectionRef {
    public long connectionId = -1;
    public IoChannel channel = null;

    public ConnectionRef(long connectionId) {
        this.connectionId = connectionId;
    }

    public ConnectionRef(IoChannel channel) {
        this.channel = channel;
    }
}
