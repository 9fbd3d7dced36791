/*
 * Whether a timer is running and when it started.
 */
package com.mivino.net.p2p.rudp.model;

public final class Timer {
    public boolean active = false;
    public long startTime = 0;
}
