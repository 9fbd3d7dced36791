/*
 * A marker interface that declares no members.
 */
package com.mivino.net.p2p.rudp;

public interface RudpFactory {
}
