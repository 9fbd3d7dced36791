/*
 * The data of an error event; Ticker fills only error and connectionId when a retransmit timer
 * runs out.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.net.p2p.rudp.SGRudpError;

public final class ErrorResult {
    public SGRudpError error = null;
    public long connectionId = 0;
    public Object userContext = null;
    public long userParam = 0;
}
