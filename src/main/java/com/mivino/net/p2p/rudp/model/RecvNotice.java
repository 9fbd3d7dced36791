/*
 * The data of a receive-notice event: an error and a connection id.
 */
package com.mivino.net.p2p.rudp.model;

import com.mivino.net.p2p.rudp.SGRudpError;

public final class RecvNotice {
    public SGRudpError error = null;
    public long connectionId = 0;
}
