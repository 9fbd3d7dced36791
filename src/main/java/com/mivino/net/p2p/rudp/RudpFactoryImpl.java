/*
 * Implements the empty RudpFactory and declares nothing of its own.
 */
package com.mivino.net.p2p.rudp;

public final class RudpFactoryImpl implements RudpFactory {
}
