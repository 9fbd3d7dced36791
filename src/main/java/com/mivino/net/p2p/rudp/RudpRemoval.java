package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

/**
 * One RUDP session as its user sees it.
 */
public interface RudpRemoval {

    // Connects to addr under the rand both ends share; returns the session id, or -1.
    long sendDatagram(NetAddress addr, short rand);

    boolean sendMessageRawOverride(byte[] data, int len, Object send_context);

    // Asks for a receive notice once size bytes have arrived.
    boolean checkEventState(int size);

    boolean sendMessage(byte[] data, int len, Object send_context);

    boolean close();

    int getConnectionId();

    boolean isOpen();

    boolean isFinished();

    boolean hasError();

    boolean isRemoteClosed();

    ConnStats getConnStats();
}
