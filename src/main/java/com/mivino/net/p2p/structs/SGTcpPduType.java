/*
 * Kinds of TCP protocol unit: a SYN request and a keepalive.
 */
package com.mivino.net.p2p.structs;

public enum SGTcpPduType {
    TCP_PDU_SYN_REQ,
    TCP_PDU_KEEPALIVE
}
