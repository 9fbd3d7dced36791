/*
 * The engine's outward interface: start and stop it, set its listener, feed it received datagrams,
 * and create or remove sessions.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

public interface RudpService {

    void onReceivePacket(NetAddress address, byte[] buffer, int offset, int size);

    boolean start();

    boolean setListener(RudpListener rudpListener);

    boolean removeSession(RudpRemoval removal);

    boolean stop();

    RudpRemoval createSession();

    boolean isRunning();
}
