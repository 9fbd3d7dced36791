package com.mivino.net.p2p;

import com.mivino.net.p2p.rudp.RudpEngine;
import com.mivino.net.p2p.structs.SGChannelStatus;

public abstract class BaseTransport {

    public enum TIMER_TCP_STATUS {
        TIMER_TCP_DIRECT, TIMER_TCP_RELAY, TIMER_NUM
    }

    public SGChannelStatus status = null;

    public void setState(String name, SGChannelStatus status) {
        this.status = status;
    }

    // Logging is disabled, as in the engine; the caller position is only collected.
    public void logError(String function, String file, int line) {
        RudpEngine.logCaller(file, function, line);
    }
}
