/*
 * The data of a receive event: its error, the session id, the packet, a parameter and the data
 * size.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.net.p2p.rudp.SGRudpError;

public final class RecvResult {
    public SGRudpError error = null;
    public long sessionId = 0;
    public Packet packet = null;
    public Object param = null;
    public long dataSize = 0;
}
