package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

/**
 * The library's caller: it owns the UDP socket, sends what sendTo is given, hands each datagram it
 * receives to RudpService.onReceivePacket, and hears the engine's events on the callback thread.
 */
public interface RudpListener {

    void onError(SGRudpError error, long id);

    void onAccept(SGRudpError error, long id, NetAddress address, short rand);

    void onConnect(SGRudpError error, long id);

    void onSend(SGRudpError error, long id);

    // Returns how many of the length bytes from offset it consumed.
    int onRecv(SGRudpError error, long id, byte[] data, int offset, int length);

    void sendTo(NetAddress address, byte[] data, int length);
}
