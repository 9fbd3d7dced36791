/*
 * Transport-level outcomes, passed to TransportListener.onError and to the TCP handlers.
 */
package com.mivino.net.p2p.structs;

public enum SGP2PError {
    P2P_E_SUCCESS,
    P2P_E_UNKNOWN,
    P2P_E_NET_TIMEOUT
}
