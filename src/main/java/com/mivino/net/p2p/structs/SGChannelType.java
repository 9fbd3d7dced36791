/*
 * Channel types; value() is the ordinal, so CHANNEL_UDP is 0.
 */
package com.mivino.net.p2p.structs;

public enum SGChannelType {
    CHANNEL_UDP;

    public int value() {
        return ordinal();
    }
}
