/*
 * Takes a connection in its constructor but keeps no state and has no behavior.
 */
package com.mivino.net.p2p.rudp;

final class TimerManager {

    TimerManager(RudpConnection connection) {
    }
}
