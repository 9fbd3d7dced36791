/*
 * Socket types recorded in ChannelInfo; the test expects P2P_SOCKET_RUDP for a connected RUDP
 * transport.
 */
package com.mivino.net.p2p.structs;

public enum SGP2PSocketType {
    P2P_SOCKET_RUDP,
    P2P_SOCKET_TCP_SEND
}
