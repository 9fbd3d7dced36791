/*
 * Outcomes carried by RUDP events; Ticker reports RUDP_E_RETRANSMIT_TIMEOUT when a pending send or
 * receive timer runs out.
 */
package com.mivino.net.p2p.rudp;

public enum SGRudpError {
    RUDP_E_SUCCESS,
    RUDP_E_REMOTE_DISCONNECT,
    RUDP_E_RETRANSMIT_TIMEOUT
}
