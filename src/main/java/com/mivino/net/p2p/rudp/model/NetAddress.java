package com.mivino.net.p2p.rudp.model;

import java.net.InetSocketAddress;
import java.util.Objects;

// A UDP peer's address; the one made with no argument is the empty address.
public final class NetAddress {
    public InetSocketAddress socketAddress = null;

    public NetAddress() {
    }

    public NetAddress(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetAddress && Objects.equals(socketAddress, ((NetAddress) other).socketAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(socketAddress);
    }
}
