package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

// What a transport tells its owner.
public interface TransportListener {

    void onConnected();

    void onError(SGP2PError error);
}
