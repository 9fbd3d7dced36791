/*
 * TCP error codes; TCP_SUCCESS is the only value.
 */
package com.mivino.net.p2p.structs;

public enum SGTcpErrorCode {
    TCP_SUCCESS
}
