/*
 * A received packet together with a status and a ConnStats key.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.net.p2p.rudp.ConnStats;

public final class ReceiveEvent {
    public int status = 0;
    public Packet packet = null;
    public ConnStats key = null;
}
