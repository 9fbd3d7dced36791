/*
 * A map key for sessions, made from a peer address and a rand; two keys are equal only when both
 * fields match.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.model.NetAddress;

import java.util.Objects;

// The engine's address-map key: a peer address and a rand.
public final class ConnStats {
    public final Endpoint endpoint = new Endpoint();

    public void set(NetAddress address, short rand) {
        endpoint.set(address, rand);
    }

    /**
     * equals and hashCode read the same two fields of the mutable endpoint, so a key must not be
     * changed while it is in a map.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ConnStats
                && endpoint.rand == ((ConnStats) other).endpoint.rand
                && Objects.equals(endpoint.address, ((ConnStats) other).endpoint.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint.address, endpoint.rand);
    }
}
