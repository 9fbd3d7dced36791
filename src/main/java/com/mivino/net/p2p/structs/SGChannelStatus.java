/*
 * The lifecycle states of a transport channel, from INIT through CONNECTED to DISCONNECTED.
 */
package com.mivino.net.p2p.structs;

public enum SGChannelStatus {
    CHANNEL_INIT,
    CHANNEL_CONNECT,
    CHANNEL_CONNECTING,
    CHANNEL_CONNECTED,
    CHANNEL_DISCONNECTED
}
