/*
 * JUnit tests for RudpTransport: a full connect and close over real UDP peers, and its failure
 * handlers called directly. Each Peer extends UdpPeer and looks up the transport for an event's
 * connection id in its ChannelManager. While that transport is not yet connected, the event goes
 * to it; otherwise it goes to UdpPeer. Events queues each callback as a string, so a test can take
 * callbacks in order, each with a ten-second limit. The @After method closes whichever peers a
 * test created.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.rudp.RudpRemoval;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.UdpPeer;
import com.mivino.net.p2p.structs.ChannelInfo;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketType;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RudpTransportTest {

    /**
     * The channel number a transport registers under; the test reads its ChannelInfo back with
     * this key.
     */
    private static final short CHANNEL = 3;
    private static final short RAND = 11;

    // A transport's callback: each call is queued as "connected" or "error ...".
    static final class Events implements TransportListener {
        /**
         * An unbounded queue, so add never blocks the thread that delivers callbacks.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override
        public void onConnected() {
            queue.add("connected");
        }

        @Override
        public void onError(SGP2PError error) {
            queue.add("error " + error);
        }

        /**
         * Returns a readable string instead of null when nothing arrives, so a missing event fails
         * assertEquals with a clear message.
         */
        String next() throws InterruptedException {
            String event = queue.poll(10, TimeUnit.SECONDS);
            return event == null ? "nothing within ten seconds" : event;
        }
    }

    /**
     * A peer whose listener hands the engine's events for a transport's session to that transport
     * while it is not yet connected.
     */
    static final class Peer extends UdpPeer {
        final ChannelManager manager = new ChannelManager();
        final Events events = new Events();
        final RudpTransport transport = new RudpTransport(manager);

        Peer(String localId, String remoteId) throws Exception {
            transport.localId = localId;
            transport.remoteId = remoteId;
            transport.channelNo = CHANNEL;
            transport.callback = events;
        }

        /**
         * Holds the peer's monitor across sendDatagram and the put, so a callback on another
         * thread that calls connecting(id) in between waits until the entry exists.
         */
        synchronized void connect(Peer other) {
            transport.rudpSession = engine.createSession();
            transport.connectionId = transport.rudpSession.sendDatagram(other.address, RAND);
            manager.connections.put(transport.connectionId, transport);
        }

        /**
         * Only CHANNEL_CONNECTED is excluded, so a known transport that has disconnected still
         * receives the engine's events.
         */
        private synchronized RudpTransport connecting(long id) {
            RudpTransport found = manager.connections.get(id);
            return found != null && found.status != SGChannelStatus.CHANNEL_CONNECTED ? found : null;
        }

        @Override
        public void onConnect(SGRudpError error, long id) {
            RudpTransport found = connecting(id);
            if (found != null) {
                found.onConnect(error, id);
            }
        }

        @Override
        public int onRecv(SGRudpError error, long id, byte[] data, int offset, int length) {
            RudpTransport found = connecting(id);
            // A transport still connecting gets the reply with length 0, and its long result is
            // cast to the int count consumed; any other data goes to UdpPeer.
            return found != null ? (int) found.handleConnectReply(error, id, data, offset, 0) : super.onRecv(error, id, data, offset, length);
        }

        @Override
        public void onError(SGRudpError error, long id) {
            // Errors for connected or unknown ids are dropped.
            RudpTransport found = connecting(id);
            if (found != null) {
                found.onRudpError(error, id);
            }
        }
    }

    private Peer alice;
    private Peer bob;

    /**
     * Runs after each test and skips null peers; JUnit makes a fresh instance per test, so both
     * are null in failedConnectDisconnectsEitherEnd.
     */
    @After
    public void stopPeers() {
        for (Peer peer : new Peer[] {alice, bob}) {
            if (peer != null) {
                peer.close();
            }
        }
    }

    @Test
    public void bothEndsConnectAndCloseOnce() throws Exception {
        alice = new Peer("alice", "Bob");
        bob = new Peer("Bob", "alice");
        alice.connect(bob);
        bob.connect(alice);

        // For each peer, the first event must be connected, the status CHANNEL_CONNECTED, and the
        // channel registered under its localId and CHANNEL as RUDP with the transport's connection
        // id.
        for (Peer peer : new Peer[] {alice, bob}) {
            assertEquals("connected", peer.events.next());
            assertEquals(SGChannelStatus.CHANNEL_CONNECTED, peer.transport.status);
            ChannelInfo info = peer.manager.channels.get(peer.transport.localId).get(CHANNEL);
            assertEquals(SGP2PSocketType.P2P_SOCKET_RUDP, info.socketType);
            assertEquals(peer.transport.connectionId, info.connection.connectionId);
        }

        long id = alice.transport.connectionId;
        RudpRemoval session = alice.transport.rudpSession;
        // Close must finish the session, remove the id from connections, reset connectionId to -1
        // and clear rudpSession, as the next four asserts check.
        alice.transport.close();
        assertTrue(session.isFinished());
        assertFalse(alice.manager.connections.containsKey(id));
        assertEquals(-1L, alice.transport.connectionId);
        assertNull(alice.transport.rudpSession);
        // A second close must be harmless and leave the status at CHANNEL_DISCONNECTED.
        alice.transport.close();
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, alice.transport.status);
    }

    /**
     * Builds a transport with a fresh ChannelManager and no session, for calling the failure
     * handlers directly; channelNo keeps its default.
     */
    private static RudpTransport transport(String localId, String remoteId, Events events) {
        RudpTransport transport = new RudpTransport(new ChannelManager());
        transport.localId = localId;
        transport.remoteId = remoteId;
        transport.callback = events;
        return transport;
    }

    @Test
    public void failedConnectDisconnectsEitherEnd() throws Exception {
        Events events = new Events();
        RudpTransport lower = transport("alice", "bob", events);
        // Id 4 was never registered in this fresh manager; a remote-disconnect reply must consume
        // 0 bytes, set DISCONNECTED and report P2P_E_UNKNOWN.
        assertEquals(0L, lower.handleConnectReply(SGRudpError.RUDP_E_REMOTE_DISCONNECT, 4, new byte[] {1}, 0, 0));
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, lower.status);
        assertEquals("error P2P_E_UNKNOWN", events.next());

        // The higher end registers no channel and sends no confirmation for a failed connect.
        RudpTransport higher = transport("bob", "alice", events);
        // higher shares events with lower, whose event was already taken above, so the next event
        // read is this one's.
        higher.onConnect(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT, 4);
        assertEquals("error P2P_E_UNKNOWN", events.next());
        assertEquals(SGChannelStatus.CHANNEL_DISCONNECTED, higher.status);
        assertTrue(higher.manager.channels.isEmpty());
    }
}
