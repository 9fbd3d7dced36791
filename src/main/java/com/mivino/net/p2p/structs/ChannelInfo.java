/*
 * A connected channel's socket type and connection, as stored by ChannelManager.registerChannel.
 */
package com.mivino.net.p2p.structs;

public final class ChannelInfo {
    public SGP2PSocketType socketType = null;
    public ConnectionRef connection = null;
}
